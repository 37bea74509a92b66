/*
 * Converts between integers and uppercase hex text for the FSTP protocol: it parses hex strings or
 * byte arrays, formats numbers as fixed-width zero-padded hex, and formats colors as six hex
 * digits.
 */
package app.cysazo.number

import com.belrivio.core.shared.util.Color
import com.belrivio.core.shared.util.bytesToText
import com.belrivio.core.shared.util.textToBytes

fun Byte.hexByteToInt(): Int {
    val bytes = ByteArray(1) { this }
    val hex = bytes.bytesToText().toInt(16)
    return hex
}

@JvmName("parseHexToInt")
fun String.parseFSTPProtocolNumberToInt() = toInt(16)

fun ByteArray.parseFSTPProtocolNumberToInt() = bytesToText().toInt(16)

fun Int.toHexByteString() = toPaddedHex(2)

/**
 * Throws when the hex digits exceed pad, otherwise uppercases and left-pads with zeros, so 10 with
 * pad 2 gives "0A" while 256 throws.
 */
fun Int.toPaddedHex(pad: Int): String = toString(16).also {
    if (it.length > pad) throw NumberFormatException("Too big number $this to format in protocol with pad $pad")
}.let { toString(16).uppercase().padStart(pad, '0') }

/**
 * Red 255, green 0 and blue 16 give "FF0010".
 */
@JvmName("toFstpProtocol")
fun Color.toFSTPProtocol() = red.toHexByteString() +
        green.toHexByteString() +
        blue.toHexByteString()

fun Int.toHexBytes() = toHexByteString().textToBytes()
fun Int.toPaddedHexBytes(pad: Int) = toPaddedHex(pad).textToBytes()
