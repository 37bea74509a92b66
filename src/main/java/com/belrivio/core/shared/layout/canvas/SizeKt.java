package com.belrivio.core.shared.layout.canvas;

/**
 * Shorthand for Size in a fixed unit: PT, PERCENT or PX.
 */
public final class SizeKt {
    public static final Size points(int value) {
        return new Size(value, Size.Unit.PT);
    }

    public static final Size points(double value) {
        return new Size(value, Size.Unit.PT);
    }

    public static final Size percent(int value) {
        return new Size(value, Size.Unit.PERCENT);
    }

    public static final Size pixels(int value) {
        return new Size(value, Size.Unit.PX);
    }

    public static final Size pixels(double value) {
        return new Size(value, Size.Unit.PX);
    }
}
