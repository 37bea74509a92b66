package app.scanner.core.shared.mellanor.message

import app.checksum.Crc16
import app.mellanor.record.FstpRecord
import app.mellanor.record.Payload
import com.soywiz.klock.DateTime

/**
 * An addressed frame: `[()]` + scanner id (8) + client id (12) + body length (2 hex) + body +
 * CRC-16 of everything before it (4 hex). The body is the plain message.
 */
class ConnectRecord(
    body: Payload,
    receiveTime: Double,
    frame: Payload,
    val scannerId: String?,
    val clientId: String?,
    override val isValid: Boolean,
) : FstpRecord(body, receiveTime, frame)

object MessageParser {
    private const val FRAME_START = "[()]"
    private const val HEADER = 4 + 8 + 12 + 2

    /**
     * Wraps a received message with its receive time (unix ms). Framed messages give a
     * ConnectRecord unless the session is known to be plain; a frame too short to read gives null.
     */
    fun parse(message: Payload, connected: Boolean?): FstpRecord? {
        val now = DateTime.now().unixMillisDouble
        val text = message.toString()
        if (connected == false || !text.startsWith(FRAME_START)) return FstpRecord(message, now, message)
        if (text.length < HEADER + 4) return null
        val length = text.substring(HEADER - 2, HEADER).toIntOrNull(16) ?: return null
        if (text.length < HEADER + length + 4) return null
        val crcAt = HEADER + length
        val valid = Crc16.toHexChecksum(message.slice(0 until crcAt).bytes) == text.substring(crcAt, crcAt + 4).uppercase()
        return ConnectRecord(message.slice(HEADER until crcAt), now, message, text.substring(4, 12), text.substring(12, 24), valid)
    }
}
