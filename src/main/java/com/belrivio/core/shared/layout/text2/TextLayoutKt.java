/*
 * Draws text inside a rectangle by chaining three steps: fontSizeForSpace settles the font size,
 * linesForSpace wraps the text and trims it to a line limit, and drawTextInFrame places each line
 * and paints it on the view's canvas, justifying word by word or by spacing under BLOCK alignment.
 * The cell-prefixed functions forward to these with a Cell as the view, and their $default forms
 * fill omitted parameters from the cell's own properties, one mask bit per parameter. Every step
 * reads font metrics from the view's layout context, so that context must be set before any call.
 */
package com.belrivio.core.shared.layout.text2;

import com.belrivio.core.shared.layout.LayoutContext;
import com.belrivio.core.shared.layout.View;
import com.belrivio.core.shared.layout.canvas.AttributedText;
import com.belrivio.core.shared.layout.canvas.Canvas;
import com.belrivio.core.shared.layout.canvas.Color;
import com.belrivio.core.shared.layout.canvas.Rect;
import com.belrivio.core.shared.layout.canvas.Size;
import com.belrivio.core.shared.layout.canvas.ViewSize;
import com.belrivio.core.shared.layout.element.Cell;
import com.belrivio.core.shared.layout.text.Alignment;
import com.belrivio.core.shared.layout.text.CharSpacing;
import com.belrivio.core.shared.layout.text.TextLayout;
import com.belrivio.core.shared.layout.text.TextOption;
import com.belrivio.core.shared.layout.text.WordMap;
import com.belrivio.core.shared.layout.text.WrapMode;
import com.belrivio.core.shared.platform.Logger;
import com.belrivio.core.shared.platform.PlatformLogger;

import java.util.List;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class TextLayoutKt {
    /**
     * Cell variant of drawTextInFrame: it checks every argument except maxLines for null and draws
     * with the cell as the view.
     */
    public static final void cellDrawTextInFrame(Cell cell, String text, Rect frame, TextLayout font, Size fontSize,
            WrapMode wrapMode, Size characterSpacing, Integer maxLines, Size lineHeight,
            Alignment verticalAlignment, Alignment horizontalAlignment, Color textColor) {
        Intrinsics.checkNotNullParameter(cell, "$this$cellDrawTextInFrame");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(font, "font");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
        Intrinsics.checkNotNullParameter(characterSpacing, "characterSpacing");
        Intrinsics.checkNotNullParameter(lineHeight, "lineHeight");
        Intrinsics.checkNotNullParameter(verticalAlignment, "verticalAlignment");
        Intrinsics.checkNotNullParameter(horizontalAlignment, "horizontalAlignment");
        Intrinsics.checkNotNullParameter(textColor, "textColor");
        drawTextInFrame(cell, text, frame, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight,
                verticalAlignment, horizontalAlignment, textColor);
    }

    /**
     * Each set bit in mask replaces one omitted parameter with the cell's own property, in
     * parameter order: 1 text from getValue, 2 frame, 4 font family, 8 font size, and so on up to
     * 1024 text colour. For example mask 3 takes text and frame from the cell and keeps the other
     * arguments as passed.
     */
    public static void cellDrawTextInFrame$default(Cell cell, String text, Rect frame, TextLayout font, Size fontSize,
            WrapMode wrapMode, Size characterSpacing, Integer maxLines, Size lineHeight,
            Alignment verticalAlignment, Alignment horizontalAlignment, Color textColor, int mask, Object marker) {
        if ((mask & 1) != 0) {
            text = cell.getValue();
        }
        if ((mask & 2) != 0) {
            frame = cell.getFrame();
        }
        if ((mask & 4) != 0) {
            font = cell.getFontFamily();
        }
        if ((mask & 8) != 0) {
            fontSize = cell.getFontSize();
        }
        if ((mask & 16) != 0) {
            wrapMode = cell.getWrapMode();
        }
        if ((mask & 32) != 0) {
            characterSpacing = cell.getCharacterSpacing();
        }
        if ((mask & 64) != 0) {
            maxLines = cell.getMaxLines();
        }
        if ((mask & 128) != 0) {
            lineHeight = cell.getLineHeight();
        }
        if ((mask & 256) != 0) {
            verticalAlignment = cell.getVerticalAlignment();
        }
        if ((mask & 512) != 0) {
            horizontalAlignment = cell.getHorizontalAlignment();
        }
        if ((mask & 1024) != 0) {
            textColor = cell.getTextColor();
        }
        cellDrawTextInFrame(cell, text, frame, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight,
                verticalAlignment, horizontalAlignment, textColor);
    }

    /**
     * Cell variant of fontSizeForSpace; maxLines may be null while the other arguments are
     * checked.
     */
    public static final Size cellFontSizeForSpace(Cell cell, String text, ViewSize availableSize, TextLayout font,
            Size fontSize, WrapMode wrapMode, Size characterSpacing, Integer maxLines, Size lineHeight) {
        Intrinsics.checkNotNullParameter(cell, "$this$cellFontSizeForSpace");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(availableSize, "availableSize");
        Intrinsics.checkNotNullParameter(font, "font");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
        Intrinsics.checkNotNullParameter(characterSpacing, "characterSpacing");
        Intrinsics.checkNotNullParameter(lineHeight, "lineHeight");
        return fontSizeForSpace(cell, text, availableSize, font, fontSize, wrapMode, characterSpacing, maxLines,
                lineHeight);
    }

    /**
     * Only bits 4 through 128 are read, so text and availableSize always come from the arguments
     * while font, size, wrap mode, spacing, maxLines and line height can come from the cell.
     */
    public static Size cellFontSizeForSpace$default(Cell cell, String text, ViewSize availableSize, TextLayout font,
            Size fontSize, WrapMode wrapMode, Size characterSpacing, Integer maxLines, Size lineHeight, int mask,
            Object marker) {
        if ((mask & 4) != 0) {
            font = cell.getFontFamily();
        }
        if ((mask & 8) != 0) {
            fontSize = cell.getFontSize();
        }
        if ((mask & 16) != 0) {
            wrapMode = cell.getWrapMode();
        }
        if ((mask & 32) != 0) {
            characterSpacing = cell.getCharacterSpacing();
        }
        if ((mask & 64) != 0) {
            maxLines = cell.getMaxLines();
        }
        if ((mask & 128) != 0) {
            lineHeight = cell.getLineHeight();
        }
        return cellFontSizeForSpace(cell, text, availableSize, font, fontSize, wrapMode, characterSpacing, maxLines,
                lineHeight);
    }

    /**
     * Cell variant of linesForSpace; the width is a plain number and maxLines may be null.
     */
    public static final List<String> cellLinesForSpace(Cell cell, String text, double availableWidth,
            TextLayout font, Size fontSize, WrapMode wrapMode, Size characterSpacing, Integer maxLines) {
        Intrinsics.checkNotNullParameter(cell, "$this$cellLinesForSpace");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(font, "font");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
        Intrinsics.checkNotNullParameter(characterSpacing, "characterSpacing");
        return linesForSpace(cell, text, availableWidth, font, fontSize, wrapMode, characterSpacing, maxLines);
    }

    /**
     * Bits 4 to 64 replace font, font size, wrap mode, character spacing and maxLines with the
     * cell's values; text and availableWidth are always taken as passed.
     */
    public static List cellLinesForSpace$default(Cell cell, String text, double availableWidth, TextLayout font,
            Size fontSize, WrapMode wrapMode, Size characterSpacing, Integer maxLines, int mask, Object marker) {
        if ((mask & 4) != 0) {
            font = cell.getFontFamily();
        }
        if ((mask & 8) != 0) {
            fontSize = cell.getFontSize();
        }
        if ((mask & 16) != 0) {
            wrapMode = cell.getWrapMode();
        }
        if ((mask & 32) != 0) {
            characterSpacing = cell.getCharacterSpacing();
        }
        if ((mask & 64) != 0) {
            maxLines = cell.getMaxLines();
        }
        return cellLinesForSpace(cell, text, availableWidth, font, fontSize, wrapMode, characterSpacing, maxLines);
    }

    /**
     * Draws text into frame on the view's canvas: resolve a font size, wrap into lines, place the
     * block vertically, then draw line by line, justifying under BLOCK alignment. The view must
     * have a layout context and a canvas, or the not-null checks throw.
     */
    public static final void drawTextInFrame(View view, String text, Rect frame, TextLayout font, Size fontSize,
            WrapMode wrapMode, Size characterSpacing, Integer maxLines, Size lineHeight,
            Alignment verticalAlignment, Alignment horizontalAlignment, Color textColor) {
        Intrinsics.checkNotNullParameter(view, "$this$drawTextInFrame");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(frame, "frame");
        Intrinsics.checkNotNullParameter(font, "font");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
        Intrinsics.checkNotNullParameter(characterSpacing, "characterSpacing");
        Intrinsics.checkNotNullParameter(lineHeight, "lineHeight");
        Intrinsics.checkNotNullParameter(verticalAlignment, "verticalAlignment");
        Intrinsics.checkNotNullParameter(horizontalAlignment, "horizontalAlignment");
        Intrinsics.checkNotNullParameter(textColor, "textColor");
        // The size is settled first because wrapping and line height both depend on it;
        // linesForSpace gets this resolved size, not the requested one, which may be the auto
        // value.
        Size size = fontSizeForSpace(view, text, frame.getSize(), font, fontSize, wrapMode, characterSpacing,
                maxLines, lineHeight);
        List<String> lines = linesForSpace(view, text, frame.getWidth(), font, size, wrapMode, characterSpacing,
                maxLines);
        // The block's total height is the line height in pixels times the line count, e.g. 20 px
        // and 3 lines give 60, and alignSpace turns that and the frame height into the offset of
        // the first line below frame.getY().
        double top = frame.getY()
                + view.alignSpace(frame.getHeight(), lineHeight.toPx(size).getValue() * lines.size(), verticalAlignment);
        int lineCount = lines.size();
        for (int index = 0; index < lineCount; index++) {
            String line = lines.get(index);
            // Lines are stacked at a fixed pitch, e.g. top 10 with a 20 px line height puts index
            // 2 at 50.
            double lineY = top + lineHeight.toPx(size).getValue() * index;
            LayoutContext context = view.getLayoutContext();
            Intrinsics.checkNotNull(context);
            // The measured box drives the visibility test below and the frame of unjustified
            // lines.
            Rect measured = font.measureText(line, size, characterSpacing, context.getMetrics());
            // A line is drawn only when its vertical midpoint fits: with bottom 100 and measured
            // height 16, lineY 90 gives 98 and is drawn, while lineY 95 gives 103 and is skipped.
            if (lineY + measured.getHeight() * 0.5 <= frame.getBottom()) {
                // Justified text: every line but the last is spread over the frame width
                if (horizontalAlignment == Alignment.BLOCK && index != CollectionsKt.getIndices(lines).getLast()) {
                    double width = frame.getWidth();
                    LayoutContext blockContext = view.getLayoutContext();
                    Intrinsics.checkNotNull(blockContext);
                    TextOption justifyLine = font.justifyLine(line, size, characterSpacing, width,
                            blockContext.getMetrics());
                    // justifyLine returns either word positions or a new character spacing; for
                    // any other TextOption nothing is drawn for this line.
                    if (justifyLine instanceof WordMap) {
                        // Keys are x offsets from the frame's left edge; each word is drawn
                        // separately with the original character spacing.
                        for (Map.Entry<Double, String> entry : ((WordMap) justifyLine).getWords().entrySet()) {
                            AttributedText attributedText = new AttributedText(entry.getValue(), textColor, font,
                                    size, characterSpacing);
                            Canvas canvas = view.getCanvas();
                            Intrinsics.checkNotNull(canvas);
                            double x = frame.getLeft() + entry.getKey().doubleValue();
                            double height = lineHeight.toPx(size).getValue();
                            // The word's box runs from its offset to the frame's right edge, e.g.
                            // left 10, width 200 and offset 50 give x 60 and width 150.
                            canvas.drawText(frame.copy(x, lineY, frame.getWidth() - entry.getKey().doubleValue(), height),
                                    attributedText);
                        }
                    } else if (justifyLine instanceof CharSpacing) {
                        // The whole line is drawn once, using the spacing chosen by justifyLine in
                        // place of characterSpacing.
                        AttributedText attributedText = new AttributedText(line, textColor, font, size,
                                ((CharSpacing) justifyLine).getCharSpacing());
                        Canvas canvas = view.getCanvas();
                        Intrinsics.checkNotNull(canvas);
                        // Mask 5 keeps the frame's x and width and replaces y with lineY and
                        // height with the line height, giving a full-width slot for this line.
                        canvas.drawText(Rect.copy$default(frame, 0.0, lineY, 0.0, lineHeight.toPx(size).getValue(), 5,
                                null), attributedText);
                    }
                } else {
                    // Non-justified lines, and the last line under BLOCK, use the given character
                    // spacing.
                    AttributedText attributedText = new AttributedText(line, textColor, font, size, characterSpacing);
                    Canvas canvas = view.getCanvas();
                    Intrinsics.checkNotNull(canvas);
                    // calculateFrame places the measured text box inside the line slot according
                    // to both alignments.
                    canvas.drawText(view.calculateFrame(measured.getWidth(), measured.getHeight(),
                            Rect.copy$default(frame, 0.0, lineY, 0.0, lineHeight.toPx(size).getValue(), 5, null),
                            verticalAlignment, horizontalAlignment), attributedText);
                }
            } else {
                // Skipped lines are logged with the space left below their top, frame.getBottom()
                // - lineY; the loop still visits the remaining lines.
                PlatformLogger.info(Cell.Companion.Tag(),
                        "Do not draw line '" + line + "' due to insufficient space (" + (frame.getBottom() - lineY) + ").");
            }
        }
    }

    /**
     * drawTextInFrame calls this before wrapping, so the size returned here governs both line
     * breaks and line pitch.
     */
    public static final Size fontSizeForSpace(View view, String text, ViewSize availableSize, TextLayout font,
            Size fontSize, WrapMode wrapMode, Size characterSpacing, Integer maxLines, Size lineHeight) {
        Intrinsics.checkNotNullParameter(view, "$this$fontSizeForSpace");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(availableSize, "availableSize");
        Intrinsics.checkNotNullParameter(font, "font");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
        Intrinsics.checkNotNullParameter(characterSpacing, "characterSpacing");
        Intrinsics.checkNotNullParameter(lineHeight, "lineHeight");
        Size size;
        // An explicit size is resolved through the font against the context metrics; only the auto
        // value makes fitFontSize derive a size from the text, available size, spacing, line
        // height, wrap mode and line limit.
        if (!Intrinsics.areEqual(fontSize, Size.Parser.parseAuto())) {
            LayoutContext context = view.getLayoutContext();
            Intrinsics.checkNotNull(context);
            size = font.resolveSize(fontSize, context.getMetrics());
        } else {
            LayoutContext context = view.getLayoutContext();
            Intrinsics.checkNotNull(context);
            size = font.fitFontSize(text, availableSize, characterSpacing, lineHeight, wrapMode, maxLines,
                    context.getMetrics());
        }
        return size;
    }

    /**
     * Wraps text to availableWidth through the font, then cuts the result to maxLines when one is
     * given; null means no limit.
     */
    public static final List<String> linesForSpace(View view, String text, double availableWidth, TextLayout font,
            Size fontSize, WrapMode wrapMode, Size characterSpacing, Integer maxLines) {
        Intrinsics.checkNotNullParameter(view, "$this$linesForSpace");
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(font, "font");
        Intrinsics.checkNotNullParameter(fontSize, "fontSize");
        Intrinsics.checkNotNullParameter(wrapMode, "wrapMode");
        Intrinsics.checkNotNullParameter(characterSpacing, "characterSpacing");
        LayoutContext context = view.getLayoutContext();
        Intrinsics.checkNotNull(context);
        List<String> lines = font.wrapText(text, wrapMode, fontSize, characterSpacing, availableWidth,
                context.getMetrics());
        if (maxLines != null) {
            // With a limit of 1 only the first wrapped line is kept, which needs at least one line
            // in the list.
            if (maxLines.intValue() == 1) {
                lines = CollectionsKt.listOf(CollectionsKt.first(lines));
            } else {
                // take keeps the first maxLines lines, e.g. 5 wrapped lines with maxLines 3 yield
                // 3, and a shorter list is kept whole.
                lines = CollectionsKt.take(lines, maxLines);
            }
        }
        return lines;
    }
}
