/*
 * Converts between byte arrays and hex text through one shared instance. encode writes two
 * lowercase digits per byte, decodeInto reads character pairs back into bytes, and the digit
 * lookups accept either case. digitAt exposes the uppercase alphabet for callers that build hex
 * text themselves.
 */
package hex;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

public final class HexCodec {
    private static final String upperDigits;
    public static final HexCodec INSTANCE;
    private static final String lowerDigits;

    /**
     * Bit 2 of mask allocates an output array of half the string length, so an odd final character
     * gets no slot.
     */
    public static byte[] decodeIntoDefault(HexCodec hexCodec, String str, byte[] out, int mask, Object marker) {
        if ((mask & 2) != 0) {
            out = new byte[str.length() / 2];
        }
        return hexCodec.decodeInto(str, out);
    }

    public final byte[] decodeInto(String str, byte[] out) {
        Intrinsics.checkNotNullParameter(str, "str");
        Intrinsics.checkNotNullParameter(out, "out");
        HexCodec codec = INSTANCE;
        int i = 0;
        // Loops over length/2 pairs, so a trailing odd character is ignored, and out must hold at
        // least that many bytes. For "7f" the high digit 7 shifts to 0x70 and ORs with 15 to give
        // 127.
        for (int l = (str.length() / 2) - 1; i <= l; ++i) {
            out[i] = (byte) (codec.requireHexValue(str.charAt(i * 2 + 0)) << 4 | codec.requireHexValue(str.charAt(i * 2 + 1)));
        }
        return out;
    }

    static {
        INSTANCE = new HexCodec();
        String upperCase = "0123456789ABCDEF".toUpperCase();
        Intrinsics.checkNotNullExpressionValue(upperCase, "(this as java.lang.String).toUpperCase()");
        upperDigits = upperCase;
        String lowerCase = "0123456789ABCDEF".toLowerCase();
        Intrinsics.checkNotNullExpressionValue(lowerCase, "(this as java.lang.String).toLowerCase()");
        lowerDigits = lowerCase;
    }

    private HexCodec() {
    }

    public final int hexValue(char c) {
        // Returns -1 for any non-hex character; 'B' gives 66 - 65 + 10 = 11.
        return '0' <= c && '9' >= c ? c - 48 : ('a' <= c && 'f' >= c ? c - 97 + 10 : ('A' <= c && 'F' >= c ? c - 65 + 10 : -1));
    }

    public final int requireHexValue(char c) {
        int value = hexValue(c);
        // A non-hex character fails here with IllegalStateException naming it, which stops
        // decodeInto partway with out partly written.
        if (value >= 0) return value;
        String s = "Invalid hex digit '" + c + "'";
        throw new IllegalStateException(s);
    }

    public final char digitAt(int index) {
        return upperDigits.charAt(index);
    }

    public final String encode(byte[] src) {
        Intrinsics.checkNotNullParameter(src, "src");
        return encodeWith(src, lowerDigits);
    }

    private final String encodeWith(byte[] bytes, String digits) {
        int capacity = bytes.length * 2;
        StringBuilder builder = new StringBuilder(capacity);
        INSTANCE.appendHex(bytes, builder, digits);
        String result = builder.toString();
        Intrinsics.checkNotNullExpressionValue(result, "StringBuilder(capacity).…builderAction).toString()");
        return result;
    }

    private final void appendHex(byte[] bytes, Appendable target, String digits) {
        try {
            int count = bytes.length;

            for (int index = 0; index < count; ++index) {
                byte element = bytes[index];
                // Masking with 255 keeps negative bytes positive, so byte -1 becomes 255 and is
                // written as "ff".
                int v = element & 255;
                target.append(digits.charAt(v >>> 4 & 15));
                target.append(digits.charAt(v >>> 0 & 15));
            }
        } catch (IOException e) {
            // Appendable.append declares IOException, which is rethrown here without being wrapped
            // or declared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
