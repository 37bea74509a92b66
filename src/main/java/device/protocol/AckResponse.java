/*
 * Recognises an ACK reply. AckParser.instance checks that the first byte of the response's request
 * payload is 6. On a match it returns an empty AckResponse marker; otherwise it throws
 * ProtocolErrorException quoting both payloads. A one-byte ACK payload is also built as hex text
 * when the class loads.
 */
package device.protocol;

import ble.exception.ProtocolErrorException;

import com.belrivio.core.shared.util.FormatUtilKt;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class AckResponse {
    private static final String ackPayload;
    public static final Companion Companion = new Companion(null);

    static {
        // a single ACK byte (0x06)
        byte[] bytes = new byte[1];
        int i = 0;
        while (i < bytes.length) {
            bytes[i] = (byte) 6;
            ++i;
        }

        // Computed once at class initialisation; the loop fills every element of the one-byte
        // array.
        ackPayload = FormatUtilKt.toHexString(bytes);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final class AckParser implements ResponseParser<AckResponse> {
        public static final AckParser instance = new AckParser();

        private AckParser() {
        }

        @Override
        public AckResponse parse(ParsedResponse<AckResponse> response) {
            try {
                if (response.getRequestPayload().firstByte() != 6) {
                    throw new ProtocolErrorException("Response is not ACK: Payload: " + response.getRequestPayload() + " Message: " + response.getResponsePayload());
                } else {
                    return new AckResponse();
                }
            } catch (Throwable thrown) {
                // Rethrows any failure unchanged, so callers receive the ProtocolErrorException
                // itself rather than a wrapper.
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
