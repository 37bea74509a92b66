/*
 * Collects drawing calls as screen elements made by a Stroke, kept in order in a list so that each
 * new element receives the current count as its index. Drawing works only between open and close;
 * outside that window addElement throws. clear asks the stroke to remove each element it made and
 * empties the list. In legacy mode, text and rectangles are sent in reduced forms without styling.
 */
package com.belrivio.core.shared.layout.canvas;

import app.cysazo.number.FstpNumberKt;

import ble.exception.InvalidArgumentException;
import ble.exception.SimpleException;

import com.belrivio.core.shared.layout.text.TextLayout;

import definition.SetMultipleElementsMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.math.MathKt;

public final class DefaultCanvas implements Canvas {
    /**
     * False until open is called; close sets it back to false.
     */
    private boolean ready;
    private final Stroke screen;
    private final Map<String, TextLayout> supportedFontFamilies;
    private Integer id;
    /**
     * The index given to createElement is the list size before the add, so the first element gets
     * 0, the next 1, and so on.
     */
    private final List<SetMultipleElementsMessage.ScreenElement> elements;
    private Rect frame;

    public DefaultCanvas(Stroke stroke, Map<String, ? extends TextLayout> supportedFontFamilies) {
        this.screen = stroke;
        // The map is kept by reference; the unchecked cast lets the wildcard-typed map be returned
        // as Map<String, TextLayout>.
        this.supportedFontFamilies = (Map<String, TextLayout>) supportedFontFamilies;
        elements = new ArrayList();
        // The frame stays the shared zero rect until setFrame is called.
        frame = Rect.Companion.getZero();

    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public void setId(Integer num) {
        this.id = num;
    }

    @Override
    public Rect getFrame() {
        return this.frame;
    }

    @Override
    public void setFrame(Rect rect) {
        this.frame = rect;
    }
    private final void checkReady() throws SimpleException {
        if (!this.ready) {
            throw new SimpleException("Canvas not ready for drawing. Did you directly call view.draw?");
        }
    }


    private final void addElement(Stroke.StrokeMode mode, Rect rect, byte[] data) {
        try {
            checkReady();
            // Right and bottom above 255 are rejected; a rect at x 200 with width 60 has a right
            // edge of 260 and throws, while a right edge of exactly 255 passes.
            if (rect.getRight() > 255.0 || rect.getBottom() > 255.0) {
                throw new InvalidArgumentException("Rect " + rect + " is too big for the screen. Please use a smaller frame or check for bug in layout system.", (Throwable) null);
            }
            this.elements.add(this.screen.createElement(mode, rect, data, this.elements.size(), this));
        } catch (Throwable thrown) {
            // Any failure, including the checked one from checkReady, reaches the caller as it is,
            // without wrapping.
            throw rethrow(thrown);
        }
    }

    @Override
    public void drawText(Rect rect, AttributedText attributedText) {
        if (isLegacy()) {
            // Text larger than 25.5 pt uses the big legacy mode, and exactly 25.5 pt uses the
            // normal one. Both legacy payloads carry only the byte length and the text bytes, with
            // no color, font or spacing.
            if (attributedText.getSize().compareTo(SizeKt.points(25.5d)) > 0) {
                addElement(Stroke.StrokeMode.LEGACY_BIG_TEXT, rect, ArraysKt.plus(FstpNumberKt.toHexBytes(attributedText.getTextBytes().length), attributedText.getTextBytes()));
            } else {
                addElement(Stroke.StrokeMode.LEGACY_TEXT, rect, ArraysKt.plus(FstpNumberKt.toHexBytes(attributedText.getTextBytes().length), attributedText.getTextBytes()));
            }
        } else {
            addElement(Stroke.StrokeMode.TEXT, rect, attributedText.encode());
        }
    }

    @Override
    public void drawBattery(Rect rect) {
        // A battery needs only its rect, so the payload is empty.
        addElement(Stroke.StrokeMode.BATTERY, rect, (byte[]) new byte[0]);
    }

    @Override
    public void drawIcon(Rect rect, int i) {
        addElement(Stroke.StrokeMode.ICON, rect, FstpNumberKt.toHexBytes(i));
    }

    @Override
    public void drawRect(Rect rect, double radiusX, double radiusY, int strokeType, Color borderColor, Color fillColor) {
        if (isLegacy()) {
            // Legacy rectangles ignore radii, stroke type and colors and send an empty payload.
            addElement(Stroke.StrokeMode.LEGACY_RECT, rect, (byte[]) new byte[0]);
        } else {
            // Payload order is radiusX and radiusY rounded to whole numbers, then stroke type,
            // border color code and fill color code.
            addElement(Stroke.StrokeMode.RECT, rect, ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(ArraysKt.plus(FstpNumberKt.toHexBytes(MathKt.roundToInt(radiusX)), FstpNumberKt.toHexBytes(MathKt.roundToInt(radiusY))), FstpNumberKt.toPaddedHexBytes(strokeType, 1)), FstpNumberKt.toPaddedHexBytes(borderColor.getCode(), 1)), FstpNumberKt.toPaddedHexBytes(fillColor.getCode(), 1)));
        }
    }

    @Override // com.belrivio.core.shared.layout.canvas.Canvas
    public Map<String, TextLayout> getFontFamilies() {
        return this.supportedFontFamilies;
    }

    @Override // com.belrivio.core.shared.layout.canvas.Canvas
    public boolean isLegacy() {
        return this.screen.isLegacy();
    }

    @Override // com.belrivio.core.shared.layout.canvas.Canvas
    public void clear() {
        // Each element is removed from the stroke before the list is emptied, so indices for new
        // elements start again at 0.
        for (SetMultipleElementsMessage.ScreenElement screenElement : this.elements) {
            this.screen.removeElement(screenElement);
        }
        this.elements.clear();
    }

    @Override // com.belrivio.core.shared.layout.canvas.Canvas
    public void close() {
        this.ready = false;
    }

    @Override // com.belrivio.core.shared.layout.canvas.Canvas
    public void open() {
        this.ready = true;
    }

    @Override
    public String toString() {
        return "Canvas Elements: " + this.elements.size() + " Frame: " + getFrame();
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
