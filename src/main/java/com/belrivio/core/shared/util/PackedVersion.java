package com.belrivio.core.shared.util;

/**
 * Version packed into an int as A.B.C.D:
 *   A = bits 24-31
 *   B = [0, 63]
 *   C = [0, 4095]
 *   D = [0, 63]
 */
public final class PackedVersion extends Version {
    public PackedVersion(int version) {
        super(
                (version >>> 24) + "."
                + ((version & 0xFC0000) >> 18) + "."
                + ((version & 0x03FFC0) >> 6) + "."
                + (version & 0x00003F),
                false
        );
    }
}
