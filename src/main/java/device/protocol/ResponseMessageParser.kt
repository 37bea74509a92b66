/*
 * Splits a device reply into page type, page and description for the request it answers. It
 * accepts either a colon-separated reply or one that echoes the request's action, and throws
 * ProtocolMessageException for anything else.
 */
package device.protocol

import app.device.DeviceConstants
import app.mellanor.record.Payload
import protocol.BaseMessage
import ble.exception.ProtocolMessageException

class ResponseMessageParser {
    @Throws(ProtocolMessageException::class)
    fun <T> parseResponse(request: BaseMessage<T>, message: Payload, scaleFactor: Double = DeviceConstants.shared.defaultScale(), eol: Char = '\r'): ParsedResponse<T> {
        val messageString = message.toString()

        // For example, "!0A:Page:Hello\r" gives page type "0A", page "Page" and description
        // "Hello".
        if (responsePattern.matches(messageString)) {
            var trimmed = messageString

            if (messageString.isNotEmpty()) {
                if (messageString.last() == eol) {
                    trimmed = trimmed.substring(0, trimmed.lastIndex)
                }
            }

            // The first colon sits at index 3 or 4, so its index in messageString also holds in
            // trimmed; a reply with only one colon throws.
            val deviceCommand = trimmed.substring(messageString.indexOf(":") + 1)
            if (!deviceCommand.contains(":")) throw ProtocolMessageException("Payload does not match valid response.", message)
            val pageType = messageString.substring(1, messageString.indexOf(":"))
            val page = deviceCommand.substring(0, deviceCommand.indexOf(":"))
            val description = deviceCommand.substring(deviceCommand.indexOf(":") + 1)
            return ParsedResponse(request, pageType, page, Payload(description), request.command.responseFactory, scaleFactor, message)
        } else if (actionPattern(request.action).matches(messageString)) {
            val pageType = messageString.substring(1, 3)
            // Skips "!", the two hex digits and the action, so for action "GetFonts" the reply
            // "!05GetFontsArial" gives "Arial"; optional digits after the action and a trailing
            // eol stay in the description.
            val actualDescription = message.slice(IntRange(request.action.length + 3, message.length - 1))
            return ParsedResponse(request, pageType, request.action, actualDescription, request.command.responseFactory, scaleFactor, message)
        } else {
            throw ProtocolMessageException("Payload does not match valid response.", message)
        }
    }

    fun actionPattern(action: String): Regex {
        return Regex("^![0-9A-Fa-f]{2}"+Regex.escape(action)+"[0-9]{0,2}[\\s\\S]*")
    }

    companion object {
        private val responsePattern = Regex("^![0-9A-Fa-f]{2,3}:[\\s\\S]*$")
    }
}
