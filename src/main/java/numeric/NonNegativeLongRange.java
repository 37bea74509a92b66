/*
 * Holds one shared LongRange from 0 through Long.MAX_VALUE, built when the class loads.
 */
package numeric;

import kotlin.ranges.LongRange;

public final class NonNegativeLongRange {
    private static final LongRange range;

    public static final LongRange getRange() {
        return range;
    }

    static {
        range = new LongRange(0L, Long.MAX_VALUE);
    }
}
