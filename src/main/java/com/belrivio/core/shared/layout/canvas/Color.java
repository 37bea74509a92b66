/*
 * Lists four colors with numeric codes 0 to 3; canvas code writes these codes into its byte
 * output. Parsing matches a constant name without regard to case and returns null when nothing
 * matches.
 */
package com.belrivio.core.shared.layout.canvas;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.text.StringsKt;

public enum Color {
    NONE(0),
    BLACK(1),
    WHITE(2),
    AUTO_INVERTED(3);

    public static final ColorCompanion Companion = new ColorCompanion(null);

    // Static forms of Companion.parse, as Kotlin callers write them.
    public static Color parse(String value) {
        return Companion.parse(value);
    }

    public static Color fromString(String value) {
        return Companion.parse(value);
    }
    /**
     * Written into encoded text and rectangle data as the color value.
     */
    private final int code;

    Color(int code) {
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }

    public static final class ColorCompanion {
        private ColorCompanion() {
        }

        public /* synthetic */ ColorCompanion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Scans values() in order: "white" and "WHITE" both give WHITE, "grey" gives null, and
         * null input also gives null because no name equals it.
         */
        public final Color parse(String value) {
            Color it;
            Color[] values = Color.values();
            int i = 0;
            int length = values.length;
            while (true) {
                if (i >= length) {
                    it = null;
                    break;
                }
                it = values[i];
                if (StringsKt.equals(it.name(), value, true)) {
                    break;
                }
                i++;
            }
            return it;
        }
    }
}
