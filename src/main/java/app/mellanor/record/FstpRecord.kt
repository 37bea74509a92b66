/*
 * Holds two payloads and a scale, takes its label from the primary payload's text, and for labels
 * longer than three characters builds a segment from the label's second and third characters.
 */
package app.mellanor.record

import app.cysazo.number.MessageID
import app.cysazo.number.parseFSTPProtocolNumberToInt

open class FstpRecord(
        val primary: Payload,
        val scale: Double,
        val secondary: Payload
) {
    open val label = primary.toString()
    open val isValid = true

    private val queryPrefixed = label.isNotEmpty() && label.first() == '?'

    // characters 1..2 of a longer label hold a hex number
    open val segment = if (label.length > 3) { MessageID(label.substring(1, 3).parseFSTPProtocolNumberToInt(), 256, 32) } else null

    /**
     * Both prefix flags stay false for labels of three characters or fewer, because segment is
     * null there.
     */
    open val isPlusPrefixed = label.isNotEmpty() && label.first() == '+' && segment != null
    open val isBangPrefixed = label.isNotEmpty() && label.first() == '!' && segment != null
}
