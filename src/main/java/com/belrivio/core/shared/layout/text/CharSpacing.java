/*
 * Text option carrying a character spacing Size, returned by getCharSpacing as the stored
 * reference.
 */
package com.belrivio.core.shared.layout.text;

import com.belrivio.core.shared.layout.canvas.Size;

public final class CharSpacing extends TextOption {
    private final Size charSpacing;

    public CharSpacing(Size charSpacing) {
        super(null);
        this.charSpacing = charSpacing;
    }

    public final Size getCharSpacing() {
        return charSpacing;
    }
}
