package com.belrivio.core.shared.layout.text2

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.AttributedText
import com.belrivio.core.shared.layout.canvas.Color
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.element.Cell
import com.belrivio.core.shared.layout.text.Alignment
import com.belrivio.core.shared.layout.text.CharSpacing
import com.belrivio.core.shared.layout.text.TextLayout
import com.belrivio.core.shared.layout.text.WordMap
import com.belrivio.core.shared.layout.text.WrapMode
import com.belrivio.core.shared.platform.PlatformLogger

/**
 * Omitted arguments are read from the cell.
 */
fun Cell.cellDrawTextInFrame(
    text: String = value,
    frame: Rect = this.frame,
    font: TextLayout = fontFamily,
    fontSize: Size = this.fontSize,
    wrapMode: WrapMode = this.wrapMode,
    characterSpacing: Size = this.characterSpacing,
    maxLines: Int? = this.maxLines,
    lineHeight: Size = this.lineHeight,
    verticalAlignment: Alignment = this.verticalAlignment,
    horizontalAlignment: Alignment = this.horizontalAlignment,
    textColor: Color = this.textColor,
) = drawTextInFrame(text, frame, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight,
    verticalAlignment, horizontalAlignment, textColor)

/**
 * Only font to lineHeight have defaults, so text and availableSize must always be passed.
 */
fun Cell.cellFontSizeForSpace(
    text: String,
    availableSize: ViewSize,
    font: TextLayout = fontFamily,
    fontSize: Size = this.fontSize,
    wrapMode: WrapMode = this.wrapMode,
    characterSpacing: Size = this.characterSpacing,
    maxLines: Int? = this.maxLines,
    lineHeight: Size = this.lineHeight,
): Size = fontSizeForSpace(text, availableSize, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight)

/**
 * This uses the same scheme, but text and availableWidth have no defaults.
 */
fun Cell.cellLinesForSpace(
    text: String,
    availableWidth: Double,
    font: TextLayout = fontFamily,
    fontSize: Size = this.fontSize,
    wrapMode: WrapMode = this.wrapMode,
    characterSpacing: Size = this.characterSpacing,
    maxLines: Int? = this.maxLines,
): List<String> = linesForSpace(text, availableWidth, font, fontSize, wrapMode, characterSpacing, maxLines)

fun View.drawTextInFrame(
    text: String, frame: Rect, font: TextLayout, fontSize: Size,
    wrapMode: WrapMode, characterSpacing: Size, maxLines: Int?, lineHeight: Size,
    verticalAlignment: Alignment, horizontalAlignment: Alignment, textColor: Color,
) {
    // The order matters. The size is settled first, then lines are wrapped at that size, and
    // only then is the block height known for vertical alignment.
    val size = fontSizeForSpace(text, frame.size, font, fontSize, wrapMode, characterSpacing, maxLines, lineHeight)
    val lines = linesForSpace(text, frame.width, font, size, wrapMode, characterSpacing, maxLines)
    // Block height is line height times line count. For example, 3 lines at 10 px in a 50 px
    // frame leave 20 px, from which alignSpace picks the top offset.
    val top = frame.y + alignSpace(frame.height, lineHeight.toPx(size).amount * lines.size, verticalAlignment)
    for (index in lines.indices) {
        val line = lines[index]
        // Lines are stacked at a fixed pitch from top, whatever each line's measured height is.
        val lineY = top + lineHeight.toPx(size).amount * index
        val measured = font.measureText(line, size, characterSpacing, layoutContext!!)
        // A line is drawn only if its vertical midpoint lies inside the frame, so it may overhang
        // the bottom by up to half its height. For example, with bottom 100, lineY 95 and height
        // 12, the midpoint is 101, so the line is skipped and logged.
        if (lineY + measured.height * 0.5 <= frame.bottom) {
            // Justified text: every line but the last is spread over the frame width
            if (horizontalAlignment == Alignment.BLOCK && index != lines.lastIndex) {
                val justifyLine = font.justifyLine(line, size, characterSpacing, frame.width, layoutContext!!)
                // WordMap keys are x offsets from the frame's left edge. Each word's rect is
                // narrowed by its offset so its right edge stays at the frame's. Any other
                // TextOption draws nothing for this line.
                if (justifyLine is WordMap) {
                    for ((offset, word) in justifyLine.words) {
                        drawing!!.drawText(
                            frame.copy(frame.left + offset, lineY, frame.width - offset, lineHeight.toPx(size).amount),
                            AttributedText(word, textColor, font, size, characterSpacing)
                        )
                    }
                } else if (justifyLine is CharSpacing) {
                    // Here the whole line is drawn once, using the spacing returned by justifyLine
                    // instead of characterSpacing; x and width stay the frame's.
                    drawing!!.drawText(
                        frame.copy(frame.x, lineY, frame.width, lineHeight.toPx(size).amount),
                        AttributedText(line, textColor, font, size, justifyLine.charSpacing)
                    )
                }
            } else {
                // calculateFrame places the measured text box inside the line's rect using both
                // alignments, so non-justified lines honour horizontalAlignment one by one.
                drawing!!.drawText(
                    calculateFrame(measured.width, measured.height,
                        frame.copy(frame.x, lineY, frame.width, lineHeight.toPx(size).amount),
                        verticalAlignment, horizontalAlignment),
                    AttributedText(line, textColor, font, size, characterSpacing)
                )
            }
        } else {
            // Skipping a line does not end the loop, and each later line is checked on its own.
            PlatformLogger.info(Cell.Tag(),
                "Do not draw line '$line' due to insufficient space (${frame.bottom - lineY}).")
        }
    }
}

fun View.fontSizeForSpace(
    text: String, availableSize: ViewSize, font: TextLayout, fontSize: Size,
    wrapMode: WrapMode, characterSpacing: Size, maxLines: Int?, lineHeight: Size,
): Size {
    // The branches use different inputs. The first uses only fontSize and the metrics. The second
    // fits the text to availableSize and is the only one that uses wrapMode, maxLines and
    // lineHeight.
    return if (fontSize != Size.AUTO) {
        font.resolveSize(fontSize, layoutContext!!)
    } else {
        font.fitFontSize(text, availableSize, characterSpacing, lineHeight, wrapMode, maxLines, layoutContext!!)
    }
}

fun View.linesForSpace(
    text: String, availableWidth: Double, font: TextLayout, fontSize: Size,
    wrapMode: WrapMode, characterSpacing: Size, maxLines: Int?,
): List<String> {
    val lines = font.wrapText(text, wrapMode, fontSize, characterSpacing, availableWidth, layoutContext!!)
    // A null maxLines keeps every wrapped line. If wrapping yields no lines, first throws
    // NoSuchElementException; a negative count makes take throw.
    return when (maxLines) {
        null -> lines
        1 -> listOf(lines.first())
        else -> lines.take(maxLines)
    }
}
