/*
 * Computes a 16-bit checksum over a byte array: the companion creates a fresh Crc16 and feeds each
 * byte through update, which folds it into the running register one bit at a time. The final
 * register is then rendered as uppercase hex.
 */
package app.checksum

import com.belrivio.core.shared.util.format

/** CRC-16 with the reflected polynomial 0xA001 and initial value 0xFFFF. */
class Crc16 {
    private val polynomial = 0xA001
    /**
     * Stays within 16 bits: xoring in one byte and shifting right never sets a higher bit. With no
     * input, the value stays 0xFFFF.
     */
    private var crc: Int = 0xFFFF

    fun update(b: Int) {
        crc = crc xor (b and 0xFF)

        for (i in 0 until 8) {
            val lsb = crc and 1 != 0
            crc = crc ushr 1
            if (lsb) crc = crc xor polynomial
        }
    }

    fun getValue(): Long = crc.toLong()

    companion object {
        fun toHexChecksum(bytes: ByteArray): String {
            val crc16 = Crc16()
            for (aByte in bytes) {
                crc16.update(aByte.toInt())
            }

            val value = "%04x".format(crc16.getValue().toInt().toShort()).uppercase()
            if (value.length > 4) {
                return value.substring(value.length - 4)
            }
            return value
        }
    }
}
