/*
 * Parses a payload's text as hex, so "1F" gives 31, and non-hex text throws NumberFormatException;
 * combine puts text before a payload.
 */
package app.mellanor.record;

/**
 * Reads numbers written as hex text in a payload.
 */
public final class PayloadDecoder {
    private PayloadDecoder() {
    }

    public static int decodeInt(Payload payload) {
        return Integer.parseInt(payload.getText(), 16);
    }

    public static long decodeLong(Payload payload) {
        return Long.parseLong(payload.getText(), 16);
    }

    public static Payload combine(String text, Payload payload) {
        return new Payload(text).append(payload);
    }
}
