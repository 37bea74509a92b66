/*
 * Immutable rectangle given by x, y, width and height as doubles, with width and height required
 * to be zero or more. Padding, offset and shrink each return a new Rect and clamp their results so
 * the constructor's check holds. contains and distanceTo test points against the edges
 * inclusively. The companion and copy$default give Kotlin-style access to the zero rect and to
 * copying with some fields kept.
 */
package com.belrivio.core.shared.layout.canvas;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class Rect {

    /**
     * Forwards to the static getZero so callers through Companion get the same shared instance.
     */
    public static final class RectCompanion {
        private RectCompanion() {
        }

        public /* synthetic */ RectCompanion(DefaultConstructorMarker marker) {
            this();
        }

        public final Rect getZero() {
            return Rect.getZero();
        }
    }

    public static final RectCompanion Companion = new RectCompanion(null);
    /**
     * A single shared instance is enough because Rect has no setters.
     */
    public static final Rect ZERO = new Rect(0.0, 0.0, 0.0, 0.0);
    private final double x;
    private final double y;
    private final double width;
    private final double height;

    public Rect(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        try {
            // Zero width or height is allowed; only negative values throw.
            if (width < 0.0 || height < 0.0) {
                throw new IllegalArgumentException("Cannot initiate Rect with width or height smaller than 0");
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public final double getX() {
        return this.x;
    }

    public final double getY() {
        return this.y;
    }

    public final double getWidth() {
        return this.width;
    }

    public final double getHeight() {
        return this.height;
    }

    public Rect(double x, double y, ViewSize size) {
        // Each dimension is converted to pixels before it is stored.
        this(x, y, size.getWidth().toPx(null).getAmount(), size.getHeight().toPx(null).getAmount());
    }

    public static final Rect getZero() {
        return ZERO;
    }

    /**
     * A padding with no numeric value counts as 0; the numbers are used as getNumericValue returns
     * them, with no call to toPx.
     */
    public final Rect applyPadding(Size leftPadding, Size topPadding, Size rightPadding, Size bottomPadding) {
        Double numericValue = leftPadding.getNumericValue();
        double leftPaddingPx = numericValue != null ? numericValue.doubleValue() : 0.0d;
        Double numericValue2 = topPadding.getNumericValue();
        double topPaddingPx = numericValue2 != null ? numericValue2.doubleValue() : 0.0d;
        Double numericValue3 = rightPadding.getNumericValue();
        double rightPaddingPx = numericValue3 != null ? numericValue3.doubleValue() : 0.0d;
        Double numericValue4 = bottomPadding.getNumericValue();
        return applyPadding(leftPaddingPx, topPaddingPx, rightPaddingPx, numericValue4 != null ? numericValue4.doubleValue() : 0.0d);
    }

    public final Rect applyPadding(double leftPad, double topPad, double rightPad, double bottomPad) {

        // Each side is capped at half the dimension, so opposite paddings never exceed it and the
        // width stays zero or more. For example, width 10 with left 8 and right 3 uses left 5 and
        // right 3, moving x by 5 and leaving width 2.
        double leftPaddingPx = Math.min(this.width / 2, leftPad);
        double rightPaddingPx = Math.min(this.width / 2, rightPad);
        double topPaddingPx = Math.min(this.height / 2, topPad);
        double bottomPaddingPx = Math.min(this.height / 2, bottomPad);
        return new Rect(this.x + leftPaddingPx, this.y + topPaddingPx, (this.width - leftPaddingPx) - rightPaddingPx, (this.height - topPaddingPx) - bottomPaddingPx);
    }

    public final Rect offset(double xOffset, double yOffset) {
        // The position is clamped at 0, so x 4 offset by -10 gives x 0; width and height are
        // unchanged.
        return new Rect(Math.max(0.0, this.x + xOffset), Math.max(this.y + yOffset, 0.0), this.width, this.height);
    }

    public final Rect shrink(double extraWidth, double extraHeight) {
        // Shrinking past the size gives 0 instead of a negative value, which the constructor would
        // reject.
        return new Rect(this.x, this.y, Math.max(0.0, this.width - extraWidth), Math.max(0.0, this.height - extraHeight));
    }

    public final ViewSize getSize() {
        return new ViewSize(SizeKt.pixels(this.width), SizeKt.pixels(this.height));
    }

    /**
     * Edges count as inside: for x 0 and width 10, points at x 0 and x 10 both pass.
     */
    public final boolean contains(double x, double y) {
        if (x >= this.x && x <= this.x + this.width) {
            if (y >= this.y && y <= this.y + this.height) {
                return true;
            }
        }
        return false;
    }

    public final double getLeft() {
        return getX();
    }

    public final double getRight() {
        return this.x + this.width;
    }

    public final double getBottom() {
        return this.y + this.height;
    }

    /**
     * Clamps the point to the nearest point on the rect and measures the straight-line distance.
     * For rect 0,0,10,10 and point (13, 14), the nearest point is (10, 10), dx is 3, dy is 4 and
     * the result is 5.
     */
    public final double distanceTo(double x, double y) {
        if (contains(x, y)) {
            return 0.0;
        }

        double ny = Math.max(Math.min(y, this.y + this.height), this.y);
        double nx = Math.max(Math.min(x, this.x + this.width), this.x);
        double dx = x - nx;
        double dy = y - ny;
        return Math.sqrt((dx * dx) + (dy * dy));
    }

    public final Rect copy(double x, double y, double width, double height) {
        return new Rect(x, y, width, height);
    }

    /**
     * Mask bits 1, 2, 4 and 8 keep this rect's x, y, width and height in place of the passed
     * values.
     */
    public static  Rect copy$default(Rect rect, double x, double y, double width, double height, int mask, Object obj) {
        if ((mask & 1) != 0) {
            x = rect.x;
        }
        if ((mask & 2) != 0) {
            y = rect.y;
        }
        if ((mask & 4) != 0) {
            width = rect.width;
        }
        if ((mask & 8) != 0) {
            height = rect.height;
        }
        return rect.copy(x, y, width, height);
    }



    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof Rect) {
                Rect other = (Rect) obj;
                // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0,
                // which matches the bit-based hashCode.
                if (Double.compare(this.x, other.x) == 0 && Double.compare(this.y, other.y) == 0 && Double.compare(this.width, other.width) == 0 && Double.compare(this.height, other.height) == 0) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each double's 64 bits are folded into an int by XOR of the high and low halves, then
        // combined with a multiplier of 31.
        long dblBits = Double.doubleToLongBits(this.x);
        int hashCode = ((int) (dblBits ^ (dblBits >>> 32))) * 31;
        long dblBits2 = Double.doubleToLongBits(this.y);
        int hashCode2 = (hashCode + ((int) (dblBits2 ^ (dblBits2 >>> 32)))) * 31;
        long dblBits3 = Double.doubleToLongBits(this.width);
        int hashCode3 = (hashCode2 + ((int) (dblBits3 ^ (dblBits3 >>> 32)))) * 31;
        long dblBits4 = Double.doubleToLongBits(this.height);
        return hashCode3 + ((int) (dblBits4 ^ (dblBits4 >>> 32)));
    }

    @Override
    public String toString() {
        return "[" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + "]";
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
