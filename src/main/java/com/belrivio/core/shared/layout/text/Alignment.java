/*
 * Text alignment values, with a lenient parser that turns free-form strings into one of them.
 */
package com.belrivio.core.shared.layout.text;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum Alignment {
    START, CENTER, END, BLOCK;

    /**
     * The shared Companion that the static fromString and parse delegate to.
     */
    public static final Companion companion = new Companion(null);

    // Static forms of companion.fromString, as Kotlin callers write them.
    public static Alignment fromString(String alignment) {
        return companion.fromString(alignment);
    }

    public static Alignment parse(String alignment) {
        return companion.fromString(alignment);
    }

    public static final class Companion  {
        private Companion() {
            super();
        }

        /**
         * The marker is ignored and only selects this public constructor, which the companion
         * field calls with null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        // Accepts the constant names in any case, otherwise a few short or alternative names; anything else is START.
        public final Alignment fromString(String alignment) {
            try {
                // Upper-casing lets any spelling of a constant name match, e.g. "block" gives
                // BLOCK; unknown names throw and drop into the fallback.
                Alignment parsed = Alignment.valueOf(alignment.toUpperCase());
                return parsed;
            } catch (Throwable e) {
                // A null argument arrives here through a NullPointerException and throws again on
                // this call.
                String lowerCase = alignment.toLowerCase();
                String value = lowerCase;
                // The hash picks a case and equals confirms it, since different strings can share
                // a hash. For example, "Right" fails valueOf, lowercases to "right" and gives END,
                // while "left" or "top" match nothing and fall through to START.
                switch (value.hashCode()) {
                    case 98:
                        if (value.equals("b")) {
                            return Alignment.END;
                        }
                        break;
                    case 99:
                        if (value.equals("c")) {
                            return Alignment.CENTER;
                        }
                        break;
                    case 114:
                        if (value.equals("r")) {
                            return Alignment.END;
                        }
                        break;
                    case 108511772:
                        if (value.equals("right")) {
                            return Alignment.END;
                        }
                        break;
                    case -1383228885:
                        if (value.equals("bottom")) {
                            return Alignment.END;
                        }
                        break;
                }
                return Alignment.START;
            }
        }
    }
}
