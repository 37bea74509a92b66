/*
 * Computes CRC-32 with a 256-entry lookup table built once at class load. update inverts the
 * running value before and after the bytes, so passing one call's result into the next gives the
 * same value as one call over the joined bytes.
 */
package checksum;

import kotlin.jvm.internal.Intrinsics;

/**
 * Checksum implementation for the CRC-32 algorithm.
 */
public final class Crc32 implements Checksum {
    private static final int initialValue;
    public static final Crc32 INSTANCE;
    private static final int[] crcTable;

    static {
        INSTANCE = new Crc32();
        crcTable = new int[256];

        for (int i = 0; i < 256; i++) {
            int term = i;

            for (int j = 0; j < 8; j++) {
                // Each entry takes eight right-shift steps, xoring in the polynomial constant
                // whenever the bit shifted out is 1.
                term = (term & 1) != 0 ? 0xedb8_8320 ^ (term >>>1) : (term >>> 1);
            }
            crcTable[i] = term;
        }

        initialValue = 0;
    }

    private Crc32() {
    }

    @Override
    public int getInitialValue() {
        return initialValue;
    }

    @Override
    public int update(int checksum, byte[] data, int offset, int length) {
        Intrinsics.checkNotNullParameter(data, "data");
        int term = ~checksum;
        int[] table = crcTable;
        for (int end = offset + length; offset < end; offset++) {
            int byteValue = data[offset] & 0xff;
            term = table[(term ^ byteValue) & 0xff] ^ (term >>> 8);
        }
        return ~term;
    }
}
