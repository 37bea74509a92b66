/*
 * Five-character connect code used as a ConnectionCode scan target. The constructor stores the
 * code, builds its connect string by adding a fixed prefix, then validates the length, so no
 * instance of the wrong length is ever returned. Equality and hashing use only the code, and
 * toString returns it unchanged, which is the text ScanJobImpl searches for in decoded
 * advertisement bytes.
 */
package app.address;

import app.exception.InvalidInputException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ScanCode extends ConnectionCode {
    public static final Companion Companion = new Companion(null);
    private final String code;
    private final String connectString;

    public ScanCode(String code) {
        super(null);
        this.code = code;
        connectString = "XXConnectHSD50XX:" + code;
        // A null code fails here with a NullPointerException from length(), rethrown as is.
        validate();
    }

    private final void validate() {
        try {
            // For example "AB12C" passes, while "AB12" throws InvalidInputException reporting a
            // length of 4.
            if (code.length() != 5) {
                throw new InvalidInputException("Excepted 5 characters, but got " + code.length());
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final String getConnectString() {
        return connectString;
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o instanceof ScanCode) {
                ScanCode other = (ScanCode) o;
                if (Intrinsics.areEqual(code, other.code)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        String code = this.code;
        return code != null ? code.hashCode() : 0;
    }

    @Override
    public String toString() {
        return code;
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
