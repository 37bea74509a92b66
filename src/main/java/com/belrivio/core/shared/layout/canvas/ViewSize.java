/*
 * Pairs a width Size with a height Size for a view; either may be in any unit that Size supports.
 * The padding helpers return a new ViewSize, adding or removing left and right padding on the
 * width and top and bottom padding on the height, and leave the arithmetic to Size.plus and
 * Size.minus. equals and hashCode compare both fields.
 */
package com.belrivio.core.shared.layout.canvas;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class ViewSize {

    public static final class ViewSizeCompanion {
        private ViewSizeCompanion() {
        }

        public /* synthetic */ ViewSizeCompanion(DefaultConstructorMarker marker) {
            this();
        }

    }

    public static final ViewSizeCompanion Companion = new ViewSizeCompanion(null);

    /**
     * Although named ZERO, it holds AUTO for both sides, not zero pixels.
     */
    private static final ViewSize ZERO = new ViewSize(Size.Parser.getAUTO(), Size.Parser.getAUTO());

    private final Size width;
    private final Size height;

    public ViewSize(Size width, Size height) {
        this.width = width;
        this.height = height;
    }

    public final Size getWidth() {
        return this.width;
    }

    public final Size getHeight() {
        return this.height;
    }

    /**
     * Plain numbers are taken as pixels, so (20, 10) gives 20 px by 10 px.
     */
    public ViewSize(double width, double height) {
        this(SizeKt.pixels(width), SizeKt.pixels(height));
    }

    public final ViewSize addPadding(Size paddingLeft, Size paddingTop, Size paddingRight, Size paddingBottom) {
        // Horizontal padding goes on the width and vertical padding on the height; a width of 100
        // px with 4 px on each side becomes 108 px.
        return new ViewSize(this.width.plus(paddingLeft).plus(paddingRight), this.height.plus(paddingTop).plus(paddingBottom));
    }

    public final ViewSize removePadding(Size paddingLeft, Size paddingTop, Size paddingRight, Size paddingBottom) {
        // Subtracts in the same pattern as addPadding, so applying both with equal paddings
        // returns equal sizes when Size arithmetic is exact.
        return new ViewSize(this.width.minus(paddingLeft).minus(paddingRight), this.height.minus(paddingTop).minus(paddingBottom));
    }

    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof ViewSize) {
                ViewSize other = (ViewSize) obj;
                if (Intrinsics.areEqual(this.width, other.width) && Intrinsics.areEqual(this.height, other.height)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines both fields with a multiplier of 31, counting a null field as 0.
        int hashCode = (this.width != null ? this.width.hashCode() : 0) * 31;
        return hashCode + (this.height != null ? this.height.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "ViewSize(width=" + this.width + ", height=" + this.height + ")";
    }
}
