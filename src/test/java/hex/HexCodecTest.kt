/*
 * Checks HexCodec and HexKt. Encoding gives lowercase pairs, decodeInto reads either case and
 * drops an odd last digit, and a non-hex digit throws IllegalStateException. intToHex gives eight
 * uppercase digits of the two's complement, and toPrefixedHex adds "0x".
 */
package hex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class HexCodecTest {
    @Test
    fun encodesLowercaseAndDecodesPairsIgnoringAnOddDigit() {
        val bytes = byteArrayOf(0x00, 0x1F, 0xAB.toByte(), 0xFF.toByte())
        assertEquals("001fabff", HexCodec.INSTANCE.encode(bytes))
        assertArrayEquals(bytes, HexCodec.INSTANCE.decodeInto("001FabfF", ByteArray(4)))
        assertArrayEquals(byteArrayOf(0x0A), HexCodec.INSTANCE.decodeInto("0A5", ByteArray(1)))
        assertEquals("FFFFFFFF", HexKt.intToHex(-1))
        assertEquals("0x000000FF", HexKt.toPrefixedHex(255))
    }

    @Test(expected = IllegalStateException::class)
    fun rejectsANonHexDigit() {
        HexCodec.INSTANCE.decodeInto("0g", ByteArray(1))
    }
}
