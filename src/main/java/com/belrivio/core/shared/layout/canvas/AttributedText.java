/*
 * Holds a run of text with a color, font family, size and character spacing, and serializes it
 * into the bytes a canvas sends for a styled text element. encode joins the color code, the font
 * family name, the size in points, the spacing in pixels, the text's byte count and the text
 * bytes, in that order. The text is stored cut to 49 characters and encoded as windows-1252.
 * equals and hashCode compare all five fields.
 */
package com.belrivio.core.shared.layout.canvas;

import app.cysazo.number.FstpNumberKt;

import com.belrivio.core.shared.layout.text.TextLayout;
import com.belrivio.core.shared.util.CodecExtensionsKt;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;
import kotlin.text.StringsKt;

import java.nio.charset.Charset;

public final class AttributedText {
    private String text;
    private final Color color;
    private final TextLayout fontFamily;
    private Size size;
    private final Size charSpacing;

    public AttributedText(String value, Color color, TextLayout family, Size size, Size charSpacing) {
        this.color = color;
        this.fontFamily = family;
        this.size = size;
        this.charSpacing = charSpacing;
        // Longer input is cut without notice; a 60-character string keeps its first 49. Since
        // windows-1252 gives at most one byte per character, the encoded text is then at most 49
        // bytes.
        this.text = StringsKt.take(value, 49);
    }


    /**
     * A reader must take the fields in the same fixed order: color, font family, size, spacing,
     * length, text. Size and spacing are rounded to whole numbers, so 12.6 pt is sent as 13.
     * getTextBytes is called twice, once for the length and once for the data, and both calls give
     * the same bytes.
     */
    public final byte[] encode() {
        return ArraysKt.plus(
                ArraysKt.plus(
                        ArraysKt.plus(
                                ArraysKt.plus(

                                        ArraysKt.plus(
                                                FstpNumberKt.toPaddedHexBytes(this.color.getCode(), 1),
                                                CodecExtensionsKt.encode$default(this.fontFamily.getFontFamily(), null, 1, null)
                                        ),

                                        FstpNumberKt.toHexBytes(MathKt.roundToInt(this.size.toPt(null).getAmount()))
                                ),
                                FstpNumberKt.toHexBytes(MathKt.roundToInt(this.charSpacing.toPx(null).getAmount()))
                        ),
                        FstpNumberKt.toHexBytes(getTextBytes().length)
                ),
                getTextBytes()
        );
    }

    public final Size getSize() {
        return this.size;
    }

    public final byte[] getTextBytes() {
        // Characters that windows-1252 cannot represent are replaced by the charset's substitute
        // byte instead of causing an error.
        return this.text.getBytes(Charset.forName("windows-1252"));
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (other instanceof AttributedText) {
                AttributedText other2 = (AttributedText) other;

                // True only when all five fields match; text is compared as stored after the cut.
                if (Intrinsics.areEqual(this.text, other2.text) && Intrinsics.areEqual(this.color, other2.color) && Intrinsics.areEqual(this.fontFamily, other2.fontFamily) && Intrinsics.areEqual(this.size, other2.size) && Intrinsics.areEqual(this.charSpacing, other2.charSpacing)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public int hashCode() {
        int i = 0;
        // Fields are combined with the usual multiplier of 31, and a null field counts as 0.
        int hashCode = ((this.text != null ? this.text.hashCode() : 0) * 31) + (this.color != null ? this.color.hashCode() : 0);
        int hashCode2 = (hashCode * 31) + (this.fontFamily != null ? this.fontFamily.hashCode() : 0);
        int hashCode3 = ((hashCode2 * 31) + (this.size != null ? this.size.hashCode() : 0)) * 31;
        if (this.charSpacing != null) {
            i = this.charSpacing.hashCode();
        }
        return hashCode3 + i;
    }

    @Override // java.lang.Object
    public String toString() {
        return "[" + this.text + ", " + this.color + ", " + this.fontFamily + ", " + this.size + ", " + this.charSpacing + "]";
    }
}
