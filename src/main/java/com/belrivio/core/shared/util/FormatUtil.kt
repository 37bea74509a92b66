/*
 * Adds a small printf-style formatter to String. Each %[width]specifier match takes the next
 * argument in order and renders it as a decimal for d, as unsigned hex for x or X, or with
 * toString for anything else, then left-pads it to the width.
 */
package com.belrivio.core.shared.util

import numeric.UnsignedFormat

private val formatPattern = "%([-]?\\d+)?(\\w)".toRegex()

@Suppress("NestedBlockDepth")
fun String.format(
    vararg params: Any?,
): String {
    var count = 0
    // Arguments are used one per match, in order, so a template with more specifiers than
    // arguments fails on params[count++] with an index error.
    return formatPattern.replace(this) { matchResult ->
        val param = params[count++]
        val formatted =
            when (val specifier = matchResult.groupValues[2]) {
                "d" -> {
                    (param as Number).toLong().toString()
                }

                "x", "X" -> {
                    (
                        if (param is Int) {
                            UnsignedFormat.toUnsignedString(param, 16)
                        } else {
                            UnsignedFormat.toUnsignedString((param as Number).toLong(), 16)
                        }
                    ).let { if (specifier == "X") it.uppercase() else it.lowercase() }
                }

                else -> {
                    param.toString()
                }
            }

        // A width that starts with 0, as in %02x, pads with zeros; any other width pads with
        // spaces.
        val paddingChar =
            if (matchResult.groupValues[1].startsWith('0')) {
                '0'
            } else {
                ' '
            }

        formatted.let {
            val expectedLength = matchResult.groupValues[1].toIntOrNull()
            if (expectedLength != null) {
                var result = it
                while (result.length < expectedLength) {
                    result = "$paddingChar$result"
                }
                result
            } else {
                it
            }
        }
    }
}

/**
 * A byte is not an Int, so it is formatted through toLong. takeLast(2) then keeps two characters
 * per byte, so 0x0A gives 0a.
 */
fun ByteArray.toHexString() = joinToString("") { byte -> "%02x".format(byte).takeLast(2) }
