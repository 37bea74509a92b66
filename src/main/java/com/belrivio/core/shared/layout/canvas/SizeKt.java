/*
 * Shorthand factories that build a Size in points, percent or pixels from a number; the int and
 * double forms differ only in argument type.
 */
package com.belrivio.core.shared.layout.canvas;

public final class SizeKt {
    public static final Size points(int value) {
        return new Size(value, Size.SizeUnit.PT);
    }

    public static final Size points(double value) {
        return new Size(value, Size.SizeUnit.PT);
    }

    public static final Size percent(int value) {
        return new Size(value, Size.SizeUnit.PERCENT);
    }

    public static final Size pixels(int value) {
        return new Size(value, Size.SizeUnit.PX);
    }

    public static final Size pixels(double value) {
        return new Size(value, Size.SizeUnit.PX);
    }
}
