package numeric;

import kotlin.k0.f_2;

public final class NonNegativeLongRange {
    private static final f_2 range;

    public static final f_2 getRange() {
        return range;
    }

    static {
        // Built once at class load from 0L and Long.MAX_VALUE; every getRange call returns this
        // same instance.
        range = new f_2(0L, Long.MAX_VALUE);
    }
}
