package numeric;

import kotlin.n0.a0;
import kotlin.w;
import kotlin.x;

/**
 * Formats values as unsigned numbers in the given radix.
 */
public final class UnsignedFormat {

    /**
     * Overloads for 32-bit and 64-bit inputs; the radix is passed through unchanged.
     */
    public static final String toUnsignedString(int i, int radix) {
        return a0.b(w.b(i), radix);
    }

    public static final String toUnsignedString(long value, int radix) {
        return a0.a(x.b(value), radix);
    }
}
