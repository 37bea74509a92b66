/*
 * Declares a drawing surface that places text, rectangles, icons and a battery indicator inside
 * given rectangles. It also exposes its font families, a legacy flag, an optional id and a frame,
 * and the open, clear and close calls that frame a drawing pass. CanvasDefaults.drawRectDefaults
 * fills in default drawRect arguments selected by mask bits.
 */
package com.belrivio.core.shared.layout.canvas;

import com.belrivio.core.shared.layout.text.TextLayout;

import java.util.Map;

public interface Canvas {

    public static final class CanvasDefaults {
        /**
         * Each mask bit replaces one argument with a default: 2 sets radiusX to 0, 4 sets radiusY
         * to 1, 8 sets strokeType to 0, 16 sets the border to BLACK and 32 sets the fill to NONE.
         * For example, mask 48 keeps both radii and the stroke type but draws a black border with
         * no fill. A non-null marker is rejected.
         */
        public static void drawRectDefaults(Canvas canvas,  Rect rect, double radiusX, double radiusY, int strokeType, Color borderColor, Color fillColor, int mask, Object marker) {
            if (marker != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: drawRect");
            }
            canvas.drawRect(rect, (mask & 2) != 0 ? 0.0d : radiusX, (mask & 4) != 0 ? 1.0d : radiusY, (mask & 8) != 0 ? 0 : strokeType,
                    (mask & 16) != 0 ? Color.BLACK : borderColor, (mask & 32) != 0 ? Color.NONE : fillColor);
        }
    }

    Map<String, TextLayout> getFontFamilies();

    void drawRect(Rect rect, double radiusX, double radiusY, int strokeType, Color borderColor, Color fillColor);

    void drawText(Rect rect, AttributedText attributedText);

    boolean isLegacy();

    void open();

    void clear();

    void close();

    void drawIcon(Rect rect, int iconCode);

    void drawBattery(Rect rect);

    Integer getId();

    void setId(Integer value);

    Rect getFrame();

    void setFrame(Rect value);
}
