package app.checksum

import org.junit.Assert.assertEquals
import org.junit.Test

class Crc16Test {
    @Test
    fun fourUppercaseHexDigits() {
        // Check value of CRC-16 with reflected polynomial 0xA001 and initial value 0xFFFF.
        assertEquals("4B37", Crc16.toHexChecksum("123456789".toByteArray()))
        // Small values keep their leading zero; values above 0x7FFF (negative shorts) keep four digits.
        assertEquals("0968", Crc16.toHexChecksum("ac".toByteArray()))
        assertEquals("B1FE", Crc16.toHexChecksum("C".toByteArray()))
        // Bytes above 0x7F are not sign-extended.
        assertEquals("00FF", Crc16.toHexChecksum(byteArrayOf(0xFF.toByte())))
    }
}
