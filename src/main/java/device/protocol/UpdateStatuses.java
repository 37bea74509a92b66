/*
 * Decodes a device's per-component update progress. UpdateStatusParser.instance requires at least
 * 14 bytes in the response's request payload. Bytes 0–5 give six states through hexByteToInt and
 * UpdateState.Companion.fromCode, bytes 6–13 are decoded as one int into the reserved field, and
 * byte 14, if present, gives the touch controller state. Iterating an UpdateStatuses yields the
 * seven states in a fixed order and leaves out the reserved value.
 */
package device.protocol;

import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.PayloadDecoder;

import ble.exception.ProtocolErrorException;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.markers.KMappedMarker;
import kotlin.ranges.IntRange;

public final class UpdateStatuses implements Iterable<UpdateStatuses.UpdateState>, KMappedMarker {
    private final UpdateStatuses.UpdateState firmwareStatus;
    private final UpdateStatuses.UpdateState loaderStatus;
    private final UpdateStatuses.UpdateState decoderFirmwareStatus;
    private final UpdateStatuses.UpdateState decoderConfigStatus;
    private final UpdateStatuses.UpdateState bleFirmwareStatus;
    private final UpdateStatuses.UpdateState bleScriptStatus;
    /**
     * Excluded from iteration; it holds the int decoded from bytes 6–13.
     */
    private final int reserved;
    private final UpdateStatuses.UpdateState touchControllerStatus;

    public UpdateStatuses(UpdateStatuses.UpdateState firmwareUpdateStatus, UpdateStatuses.UpdateState loaderUpdateStatus, UpdateStatuses.UpdateState decoderFirmwareUpdateStatus, UpdateStatuses.UpdateState decoderConfigUpdateStatus, UpdateStatuses.UpdateState bleFirmwareUpdateStatus, UpdateStatuses.UpdateState bleScriptUpdateStatus, int reserved, UpdateStatuses.UpdateState touchControllerUpdateStatus) {
        this.firmwareStatus = firmwareUpdateStatus;
        this.loaderStatus = loaderUpdateStatus;
        this.decoderFirmwareStatus = decoderFirmwareUpdateStatus;
        this.decoderConfigStatus = decoderConfigUpdateStatus;
        this.bleFirmwareStatus = bleFirmwareUpdateStatus;
        this.bleScriptStatus = bleScriptUpdateStatus;
        this.reserved = reserved;
        this.touchControllerStatus = touchControllerUpdateStatus;
    }

    @Override
    public Iterator<UpdateStatuses.UpdateState> iterator() {
        // Builds a new list on each call in the order firmware, loader, decoder firmware, decoder
        // config, BLE firmware, BLE script, touch controller, so the touch controller state is
        // always last and may be UNDEFINED.
        return CollectionsKt.listOf(new UpdateStatuses.UpdateState[]{this.firmwareStatus, this.loaderStatus, this.decoderFirmwareStatus, this.decoderConfigStatus, this.bleFirmwareStatus, this.bleScriptStatus, this.touchControllerStatus}).iterator();
    }

    /**
     * Codes 6 to 14 have no constant; fromCode turns them, and any other unknown code, into
     * UNDEFINED.
     */
    public static enum UpdateState {
        NOT_STARTED(0),
        RECENTLY_STARTED(1),
        IN_PROGRESS(2),
        TRANSMITTED(3),
        COMPLETED(4),
        ERROR(5),
        /**
         * UNDEFINED also stands for the value 15, so a reported 15 and an unknown code look the
         * same after decoding.
         */
        UNDEFINED(15);

        /**
         * The numeric value the device sends for this state, matched by fromCode.
         */
        private final int code;
        public static final UpdateStatuses.UpdateState.Companion Companion = new UpdateStatuses.UpdateState.Companion(null);

        private UpdateState(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            // unknown codes map to UNDEFINED
            public final UpdateStatuses.UpdateState fromCode(int code) {
                // Linear scan over the seven constants; as no two share a code, the first match is
                // the only one, e.g. fromCode(4) gives COMPLETED and fromCode(7) falls through to
                // UNDEFINED.
                UpdateStatuses.UpdateState[] values = UpdateStatuses.UpdateState.values();

                for (int index = 0; index < values.length; ++index) {
                    UpdateStatuses.UpdateState value = values[index];
                    if (value.getCode() == code) {
                        return value;
                    }
                }

                return UpdateStatuses.UpdateState.UNDEFINED;
            }
        }
    }

    public static final class UpdateStatusParser implements ResponseParser<UpdateStatuses> {
        public static final UpdateStatusParser instance = new UpdateStatusParser();

        private UpdateStatusParser() {
        }

        @Override
        public UpdateStatuses parse(ParsedResponse<UpdateStatuses> response) {
            try {
                // A payload of exactly 14 bytes has no touch controller byte, so that state
                // defaults to UNDEFINED; with 15 or more bytes it is read from index 14 and
                // anything after is ignored.
                if (response.getRequestPayload().getSize() < 14) {
                    // Thrown before any byte is read, so short payloads never reach the decoding
                    // below.
                    throw new ProtocolErrorException("UpdateStatus-Response is not valid: Size need to be at least 14 Bytes: " + response.getRequestPayload());
                } else {
                    // the touch controller status byte is only present in longer responses
                    return new UpdateStatuses(UpdateStatuses.UpdateState.Companion.fromCode(FstpNumberKt.hexByteToInt(response.getRequestPayload().get(0))), UpdateStatuses.UpdateState.Companion.fromCode(FstpNumberKt.hexByteToInt(response.getRequestPayload().get(1))), UpdateStatuses.UpdateState.Companion.fromCode(FstpNumberKt.hexByteToInt(response.getRequestPayload().get(2))), UpdateStatuses.UpdateState.Companion.fromCode(FstpNumberKt.hexByteToInt(response.getRequestPayload().get(3))), UpdateStatuses.UpdateState.Companion.fromCode(FstpNumberKt.hexByteToInt(response.getRequestPayload().get(4))), UpdateStatuses.UpdateState.Companion.fromCode(FstpNumberKt.hexByteToInt(response.getRequestPayload().get(5))), PayloadDecoder.decodeInt(response.getRequestPayload().slice(new IntRange(6, 13))), response.getRequestPayload().getSize() > 14 ? UpdateStatuses.UpdateState.Companion.fromCode(FstpNumberKt.hexByteToInt(response.getRequestPayload().get(14))) : UpdateStatuses.UpdateState.UNDEFINED);
                }
            } catch (Throwable thrown) {
                // ProtocolErrorException and decoding failures pass through unchanged.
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
