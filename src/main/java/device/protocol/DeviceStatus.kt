/*
 * Holds a device status as a version number plus nine optional integer slots, built by the nested
 * DeviceStatusParser from a response description. The parser reads the version first, then fills
 * either all nine slots or none. A malformed or short tail is passed to handle and yields a
 * version-only status.
 */
package device.protocol

import app.error.handling.handle
import app.cysazo.number.parseFSTPProtocolNumberToInt as parseHexToInt

class DeviceStatus(
        val version: Int = 0,
        private val slot1: Int? = null,
        private val slot2: Int? = null,
        private val slot3: Int? = null,
        private val slot4: Int? = null,
        private val slot5: Int? = null,
        private val slot6: Int? = null,
        private val slot7: Int? = null,
        private val slot8: Int? = null,
        private val slot9: Int? = null
) {
    object DeviceStatusParser : ResponseParser<DeviceStatus> {
        /**
         * Offset where slot i starts: two version characters come first, then four characters per
         * slot, so slot 0 starts at 2 and slot 8 at 34.
         */
        private fun startIndex(i: Int): Int {
            return (i * 4) + 2
        }

        /**
         * Exclusive end of slot i, equal to startIndex(i) + 4; slot 8 ends at 38, so all slots
         * need 38 characters.
         */
        private fun endIndex(i: Int): Int {
            return (i + 1) * 4 + 2
        }

        override fun parse(response: ParsedResponse<DeviceStatus>): DeviceStatus {
            // two hex digits of version, followed by nine four-digit hex values
            val description = response.description
            // This is outside the try, so a description shorter than two characters throws
            // StringIndexOutOfBoundsException to the caller.
            val version = description.substring(0, 2).parseHexToInt()
            if (description.length > 2) {
                try {
                    return DeviceStatus(version,
                            description.substring(startIndex(0), endIndex(0)).parseHexToInt(),
                            description.substring(startIndex(1), endIndex(1)).parseHexToInt(),
                            description.substring(startIndex(2), endIndex(2)).parseHexToInt(),
                            description.substring(startIndex(3), endIndex(3)).parseHexToInt(),
                            description.substring(startIndex(4), endIndex(4)).parseHexToInt(),
                            description.substring(startIndex(5), endIndex(5)).parseHexToInt(),
                            description.substring(startIndex(6), endIndex(6)).parseHexToInt(),
                            description.substring(startIndex(7), endIndex(7)).parseHexToInt(),
                            description.substring(startIndex(8), endIndex(8)).parseHexToInt())
                } catch (e: Throwable) {
                    // Failures such as a tail shorter than 38 characters or an unparsable field
                    // end here, and control falls through to the version-only result.
                    handle(e)
                }
            }
            return DeviceStatus(version)
        }
    }

    companion object
}
