/*
 * Returns one shared zero-length char array, from the static method or from the Companion
 * accessor, without allocating a new one.
 */
package app.chars;

public final class EmptyChars {
    public static final Companion Companion = new Companion();
    private static final char[] EMPTY_CHARS = {};

    public static final char[] emptyChars() {
        return EMPTY_CHARS;
    }

    public static final class Companion {
        private Companion() {}

        public final char[] getEmptyChars() {
            return EmptyChars.emptyChars();
        }
    }
}
