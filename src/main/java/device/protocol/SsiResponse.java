/*
 * Parses a size-prefixed reply. SsiParser.instance reads a two-byte size from the response's
 * request payload and compares it with the description minus its first two characters. On a match
 * it builds an SsiResponse from the bytes after the prefix, keeping them both hex-decoded by
 * HexCodec and as text. A mismatch raises ProtocolErrorException.
 */
package device.protocol;

import app.mellanor.record.PayloadDecoder;

import ble.exception.ProtocolErrorException;

import hex.HexCodec;

import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

public final class SsiResponse {
    private final byte[] payloadBytes;
    private final String payloadHex;

    public SsiResponse(byte[] responsePayload, String responsePayloadHex) {
        this.payloadBytes = responsePayload;
        this.payloadHex = responsePayloadHex;
    }

    public static final class SsiParser implements ResponseParser<SsiResponse> {
        public static final SsiParser instance = new SsiParser();

        private SsiParser() {
        }

        @Override
        public SsiResponse parse(ParsedResponse<SsiResponse> response) {
            // For example, a 10-character description passes only when the decoded size is 8,
            // since two characters are dropped before measuring.
            try {
                // the first two bytes hold the expected size
                int expectedSize = PayloadDecoder.decodeInt(response.getRequestPayload().slice(new IntRange(0, 1)));
                // The size is compared with the description after StringsKt.drop(..., 2), not
                // with the byte count of the remaining payload.
                if (expectedSize != StringsKt.drop(response.getDescription(), 2).length()) {
                    throw new ProtocolErrorException("SSI-Response is not valid: Size (" + expectedSize + ") needs to match the length of the response payload: " + StringsKt.drop(response.getDescription(), 2));
                } else {
                    // Slices from index 2 to the last byte; the same slice text is produced twice,
                    // once to decode into payloadBytes and once stored as payloadHex.
                    return new SsiResponse(HexCodec.decodeIntoDefault(HexCodec.INSTANCE, response.getRequestPayload().slice(new IntRange(2, response.getRequestPayload().getSize() - 1)).toString(), null, 2, null), response.getRequestPayload().slice(new IntRange(2, response.getRequestPayload().getSize() - 1)).toString());
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // lets checked exceptions pass without a throws clause
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
