/*
 * Describes a screen's origin, canvas size and column/row grid, parsed by the nested
 * ScreenInfoParser from the string form of a response's request payload. The parser reads two
 * length-prefixed origins parsed as Double, then two-character canvas height and width fields,
 * then optional column and row counts that default to the width and height. Index and number
 * format failures become a ProtocolMessageException carrying the response description.
 */
package device.protocol

import app.device.DeviceConstants
import app.cysazo.number.parseFSTPProtocolNumberToInt as parseHexToInt
import ble.exception.ProtocolMessageException
import com.belrivio.core.shared.layout.canvas.Rect

open class ScreenInfo private constructor(
        val originX: Double,
        val originY: Double,
        val width: Double,
        val height: Double,
        private val columns: Int,
        private val rows: Int,
        val scale: Double = DeviceConstants.shared.defaultScale()
) {
    /**
     * Highest zero-based column and row index; a count of 0 gives -1.
     */
    val maxColumn: Int = columns - 1
    val maxRow: Int = rows - 1
    val canvas: Rect = Rect(0.0, 0.0, width, height)

    object ScreenInfoParser : ResponseParser<ScreenInfo> {
        override fun parse(response: ParsedResponse<ScreenInfo>): ScreenInfo {
            try {
                // Layout: two hex digits with the length of originX, originX, two hex digits with the
                // length of originY, originY, two two-digit hex canvas sizes, optionally columns and rows.
                val description = response.requestPayload.toString()

                val xScreen = description.substring(0, 2).parseHexToInt()
                // The y length field follows originX, so its offset shifts by xScreen; with
                // xScreen = 3, originX spans characters 2..4 and the y length spans 5..6.
                val yScreen = description.substring(2+xScreen, 4+xScreen).parseHexToInt()

                if(xScreen >= 0 && yScreen >= 0 && description.length >= xScreen + yScreen + 8) {
                    // get canvas values
                    val originX = description.substring(2, 2 + xScreen).toDouble()
                    val originY = description.substring(4 + xScreen, 4 + xScreen + yScreen).toDouble()
                    // Height is read before width; with xScreen = 3 and yScreen = 2, originY is
                    // 7..8, height 9..10 and width 11..12, so 13 characters are the minimum the
                    // check above requires.
                    val canvasHeight = description.substring(xScreen + yScreen + 4, xScreen + yScreen + 6).parseHexToInt()
                    val canvasWidth = description.substring(xScreen + yScreen + 6, xScreen + yScreen + 8).parseHexToInt()

                    // The grid counts are read only when four more characters (13..16 in the
                    // example) exist; otherwise the grid equals the canvas size.
                    val col = if(description.length >= xScreen + yScreen + 12) description.substring(xScreen + yScreen + 8, xScreen + yScreen + 10).parseHexToInt() else canvasWidth
                    val rows = if(description.length >= xScreen + yScreen + 12) description.substring(xScreen + yScreen + 10, xScreen + yScreen + 12).parseHexToInt() else canvasHeight

                    return ScreenInfo(
                            originX,
                            originY,
                            canvasWidth.toDouble(),
                            canvasHeight.toDouble(),
                            col,
                            rows
                    )
                }

                // Reached when a length prefix is negative or the string is too short for the
                // origins and sizes.
                throw ProtocolMessageException("wrong format for screen message", response.description)
            } catch (e: IndexOutOfBoundsException) {
                // Only index and number format errors are wrapped here; other exceptions propagate
                // unchanged.
                throw ProtocolMessageException("wrong format for screen message", response.description, e)
            } catch (f: NumberFormatException) {
                throw ProtocolMessageException("wrong format for screen message", response.description, f)
            }
        }
    }
}
