/*
 * Runs a Checksum over a byte slice starting from its initial value, with a variant whose mask
 * bits fill in omitted arguments.
 */
package checksum;

import kotlin.jvm.internal.Intrinsics;

public final class ChecksumKt {

    /**
     * Compute checksum for the data starting at [offset] and containing [length] elements.
     */
    public static final int compute(Checksum $this$compute, byte[] data, int offset, int length) {
        Intrinsics.checkNotNullParameter($this$compute, "$this$compute");
        Intrinsics.checkNotNullParameter(data, "data");
        return $this$compute.update($this$compute.getInitialValue(), data, offset, length);
    }

    /**
     * Bit 2 resets offset to zero and bit 4 sets length to the rest of the array after offset, so
     * mask 6 checks the whole array.
     */
    public static int computeWithDefaults(Checksum checksum, byte[] data, int offset, int length, int mask, Object marker) {
        if ((mask & 2) != 0) {
            offset = 0;
        }
        if ((mask & 4) != 0) {
            length = data.length - offset;
        }
        return compute(checksum, data, offset, length);
    }
}
