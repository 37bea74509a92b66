/*
 * Measures, wraps, sizes and justifies text from per-size character width tables supplied by the
 * implementing type. Every measurement goes through measureText, which snaps the size to an
 * available font size with nearestFontSize and then sums glyph widths with measureWidth. wrapText
 * breaks text at a pixel width. fitFontSize repeats that wrapping for each candidate size to
 * choose one that fits a box, and justifyLine returns either a character spacing or word offsets.
 */
package com.belrivio.core.shared.layout.text

import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.Stroke
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.canvas.points
import kotlin.math.abs
import com.belrivio.core.shared.device.BELRIVIODevice as Device

interface TextLayout {
    companion object TextLayoutConstants {
        /**
         * Order matters: split tries the delimiters in this order at each position, so \r\n is
         * taken whole rather than as \r followed by an empty line.
         */
        val LINE_BREAKS = listOf("\r\n", "\n", "\r")
        /**
         * A separator stays at the end of the text before it; trimEnd later drops trailing spaces
         * and tabs from a wrapped line but keeps a hyphen.
         */
        val WORD_SEPARATORS = setOf(' ', '-', '\t')
    }

    val fontSizes: List<Size>
    val fontFamily: String
    val charMetrics: Map<Size, FontCharacterInfo>
    val name: String

    fun wrapText(
        text: String,
        wrapMode: WrapMode,
        size: Size,
        charSpacing: Size,
        maxWidth: Double,
        device: Device,
    ): List<String> {
        var lines: List<String> = text.split(*LINE_BREAKS.toTypedArray())

        when (wrapMode) {
            WrapMode.NO_WRAP -> {}
            WrapMode.WRAP -> {
                // Handle each linebreak separately
                lines = lines.map { line ->
                    if (measureText(line, size, charSpacing, device).width <= maxWidth) return@map listOf(line)
                    val items = mutableListOf<String>()
                    var word = ""
                    var result = ""
                    // Greedy fill: result is the line built so far and word is the word being
                    // read. A word is tested against result only at a separator or at the end of
                    // the line. With 1 px characters, no spacing and maxWidth 10, "aaaa bbbbbbb"
                    // keeps "aaaa " at the space, finds "aaaa bbbbbbb" (12 px) too wide at the
                    // end, and yields ["aaaa", "bbbbbbb"].
                    for (character in line) {
                        val separator = character in WORD_SEPARATORS
                        if (separator) {
                            result = if (measureText(result + word, size, charSpacing, device).width > maxWidth) {
                                items.add(result.trimEnd())
                                ""
                            } else {
                                result
                            } + word + character
                            word = ""
                        } else {
                            // Words wider than a line are split and hyphenated
                            if (measureText(word + character, size, charSpacing, device).width > maxWidth) {
                                if (result.isNotEmpty()) {
                                    items.add(result.trimEnd())
                                    result = ""
                                }
                                // The hyphen is appended after the width check, and the
                                // overflowing character starts the next piece.
                                items.add("$word-")
                                word = ""
                            }
                            word += character
                        }
                    }

                    if (word.isNotEmpty()) {
                        result = if (measureText(result + word, size, charSpacing, device).width > maxWidth) {
                            items.add(result.trimEnd())
                            ""
                        } else {
                            result
                        } + word
                    }
                    if (result.isNotEmpty()) items.add(result.trimEnd())

                    return@map items
                }.flatten()
            }
        }
        return lines
    }

    fun fitFontSize(
        text: String,
        availableSize: ViewSize,
        characterSpacing: Size,
        lineHeight: Size,
        wrapMode: WrapMode,
        maxLines: Int?,
        device: Device,
    ): Size {
        // Starting with the first size means a value is returned even if no size fits; the loop
        // stops at the first size that fails and keeps the last one that passed.
        var fontSize = fontSizes.first()
        for (size in fontSizes) {
            val textLines =
                wrapText(
                    text,
                    wrapMode,
                    size,
                    characterSpacing,
                    availableSize.width.toPx().amount,
                    device,
                )
            val visibleLines =
                when {
                    // maxLines caps the count only when it is positive and below the wrapped line
                    // count; null, zero or negative checks every line.
                    maxLines != null && maxLines > 0 && maxLines < textLines.size -> {
                        maxLines
                    }
                    else -> {
                        textLines.size
                    }
                }
            val heightOfLine = lineHeight.toPx(size).amount
            // A dimension equal to Size.AUTO is not checked.
            if (visibleLines > textLines.size ||
                (pixels(textLines.take(visibleLines).maxOf { measureText(it, size, characterSpacing, device).width }) > availableSize.width && availableSize.width != Size.AUTO) ||
                (pixels(visibleLines * heightOfLine) > availableSize.height && availableSize.height != Size.AUTO)
            ) {
                break
            } else {
                fontSize = size
            }
        }
        return fontSize
    }

    fun nearestFontSize(
        size: Size,
        device: Device,
    ): Size {
        val sizes =
            when {
                // A device whose protocol version is below Stroke.minimumVersion() gets only 17
                // and 34 points; with no version information the layout's own sizes are used.
                device.deviceVersions?.protocolVersion?.let {
                    it.compareTo(Stroke.minimumVersion()) == -1
                } == true -> {
                    listOf(points(17), points(34))
                }
                else -> {
                    fontSizes
                }
            }
        if (size < sizes.first()) {
            return sizes.first()
        }

        val givenPx = size.toPx().amount
        var bestFit = sizes.first()
        // Keeps the size closest in pixels; because the comparison is strict, a tie keeps the
        // earlier size in the list.
        sizes.forEach { fontSize ->
            if (abs(bestFit.toPx().amount - givenPx) > abs(fontSize.toPx().amount - givenPx)) {
                bestFit = fontSize
            }
        }

        return bestFit
    }

    fun resolveSize(size: Size, device: Device): Size = nearestFontSize(size, device)

    fun measureText(
        text: String,
        size: Size,
        charSpacing: Size,
        device: Device,
    ): Rect {
        if (size == Size.AUTO) {
            throw IllegalArgumentException("FontSize must not be AUTO for sizeOfText")
        }

        val resolvedSize = nearestFontSize(size, device)

        // charMetrics.getValue throws NoSuchElementException if the snapped size has no metrics
        // entry.
        return Rect(
            0.0,
            0.0,
            measureWidth(text, charMetrics.getValue(resolvedSize), charSpacing, device),
            resolvedSize.toPx().amount,
        )
    }

    fun measureWidth(
        text: String,
        charInfo: FontCharacterInfo,
        charSpacing: Size,
        device: Device,
    ): Double {
        var width = 0.0
        // Spacing is truncated to whole pixels and added only between characters, and unknown
        // characters use unknownCharacterWidth. For "ab" at widths 5 and 6 with 1.7 px spacing,
        // the width is 5 + 6 + 1 = 12. The first character is detected by the width still being
        // 0.0, so after a zero-width first character no spacing is added either.
        text.forEach { character ->
            val elementWidth = charInfo.widths[character]
            width =
                if (elementWidth != null) {
                    if (width == 0.0) {
                        elementWidth.toDouble()
                    } else {
                        width + elementWidth + charSpacing.toPx().amount.toInt()
                    }
                } else {
                    if (width == 0.0) {
                        charInfo.unknownCharacterWidth
                    } else {
                        width + charInfo.unknownCharacterWidth + charSpacing.toPx().amount.toInt()
                    }
                }
        }
        return width
    }

    fun justifyLine(
        line: String,
        size: Size,
        charSpacing: Size,
        width: Double,
        device: Device,
    ): TextOption {
        // Dropping empty pieces collapses runs of spaces. A blank line leaves no words, so below
        // the gap is width divided by -1, which is negative for a positive width and falls back to
        // the given spacing.
        val words = line.split(' ').filter { it.isNotEmpty() }
        if (words.size == 1) {
            // A single word is justified by spreading the remaining space over its characters;
            // a single character has no gap to spread it over and keeps the given spacing.
            val word = words.first().trim()
            if (word.length == 1) return CharSpacing(charSpacing)
            val wordRect = measureText(word, size, charSpacing, device)
            // The measured width already holds the spacing between characters, whole pixels each.
            val spaceLeft = width - wordRect.width + charSpacing.toPx().amount.toInt() * (word.length - 1)
            val charWidth = spaceLeft / (word.length - 1)

            return CharSpacing(pixels(charWidth))
        }

        // The words are measured joined without spaces, so missingWidth is what the gaps between
        // words must fill. A gap narrower than a plain space leaves the line unjustified.
        val missingWidth = width - measureText(words.joinToString(""), size, charSpacing, device).width
        val spaceWidth = missingWidth / (words.size - 1)
        if (spaceWidth < measureText(" ", size, charSpacing, device).width) {
            return CharSpacing(charSpacing)
        }

        // The keys are the x offsets where each word starts. With two 10 px words, no spacing and
        // width 50, the gap is 30 and the map is {0.0: first word, 40.0: second word}.
        val records = mutableMapOf<Double, String>()
        var occupiedWidth = 0.0
        words.forEach { word ->
            records[occupiedWidth] = word
            occupiedWidth += measureText(word, size, charSpacing, device).width + spaceWidth
        }

        return WordMap(records)
    }
}
