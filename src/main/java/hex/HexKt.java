/*
 * Formats values as hex text: byte arrays in lowercase through HexCodec, and ints as eight
 * uppercase digits.
 */
package hex;

import kotlin.jvm.internal.Intrinsics;

public final class HexKt {
    public static final String toPrefixedHex(int value) {
        return "0x" + intToHex(value);
    }

    public static final String toHexString(byte[] hex) {
        Intrinsics.checkNotNullParameter(hex, "$this$hex");
        return HexCodec.INSTANCE.encode(hex);
    }

    public static final String intToHex(int value) {
        String result = "";

        for (int i = 0; i < 8; ++i) {
            // Takes nibbles from the most significant down, so 255 gives "000000FF" and
            // toPrefixedHex returns "0x000000FF".
            result = result + HexCodec.INSTANCE.digitAt(value >>>(7 - i) * 4 & 15);
        }

        return result;
    }
}
