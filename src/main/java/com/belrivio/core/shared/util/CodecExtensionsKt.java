/*
 * Converts between strings, byte arrays and Payload objects for a given Encoding, handing byte
 * conversion to Encoding.Companion. Each $default variant substitutes
 * Payload.Companion.getDefaultEncoding() when its mask bit is set and otherwise passes the
 * caller's encoding through unchanged. None of them reads the trailing Object argument.
 */
package com.belrivio.core.shared.util;

import sdk.common.core.base.util.encoding.Encoding;
import app.mellanor.record.Payload;

public final class CodecExtensionsKt {
    public static final byte[] encode(String $this$toByteArray, Encoding encoding) {
        return Encoding.Companion.stringToBytes($this$toByteArray, encoding);
    }

    // Falls back to the default payload encoding when the mask marks the encoding as omitted.
    public static byte[] encode$default(String string, Encoding encoding, int mask, Object object) {
        if ((mask & 1) != 0) {
            encoding = Payload.Companion.getDefaultEncoding();
        }
        return encode(string, encoding);
    }

    public static final String decode(byte[] byteArray, Encoding encoding) {
        return Encoding.Companion.bytesToString(byteArray, encoding);
    }

    /**
     * Here the bit value 2, not 1, selects the default; with mask 0 the given encoding is passed
     * on as it is.
     */
    public static String decode$default(byte[] byArray, Encoding encoding, int mask, Object object) {
        if ((mask & 2) != 0) {
            encoding = Payload.Companion.getDefaultEncoding();
        }
        return decode(byArray, encoding);
    }

    public static final Payload toPayload(String $this$toEncodedMessage, Encoding encoding) {
        return new Payload($this$toEncodedMessage, encoding);
    }

    /**
     * Bit value 1 selects the default, and the string plus the chosen encoding go straight to the
     * Payload constructor.
     */
    public static Payload toPayload$default(String string, Encoding encoding, int mask, Object object) {
        if ((mask & 1) != 0) {
            encoding = Payload.Companion.getDefaultEncoding();
        }
        return toPayload(string, encoding);
    }
}
