package numeric;

/**
 * Formats values as unsigned numbers in the given radix.
 */
public final class UnsignedFormat {

    /**
     * Overloads for 32-bit and 64-bit inputs; the radix is passed through unchanged.
     */
    public static final String toUnsignedString(int i, int radix) {
        return Integer.toUnsignedString(i, radix);
    }

    public static final String toUnsignedString(long value, int radix) {
        return Long.toUnsignedString(value, radix);
    }
}
