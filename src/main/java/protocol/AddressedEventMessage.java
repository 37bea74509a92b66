/*
 * Event message sent to one addressed client: it wraps an EventCommand for the event, checks that
 * the client address has 8 characters and the scanner address 12, and records the message id as
 * device id. It overrides only buildPayload, so the inherited buildFrame, length prefix and CRC
 * are all computed over this body.
 */
package protocol;

import com.belrivio.core.shared.mellanor.event.Event;
import com.belrivio.core.shared.util.CodecExtensionsKt;
import com.belrivio.core.shared.util.Version;

import ble.exception.ProtocolFailureException;
import definition.EventCommand;
import app.cysazo.number.MessageID;
import app.mellanor.record.Payload;
import device.protocol.AckResponse;

import kotlin.jvm.internal.Intrinsics;

public final class AddressedEventMessage extends AddressedMessage<AckResponse> {
    public AddressedEventMessage(MessageID id, Event event, Version protocolVersion, String targetAddress, String sourceAddress) {
        // Mask 2 leaves the EventCommand's cancel signal to Command's default, and mask 64 passes
        // null as the parent's final number.
        super(new EventCommand(event, null, 2, null), event.getEventName(), new Payload((byte) 6), protocolVersion, targetAddress, sourceAddress, null, 64, null);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(protocolVersion, "protocolVersion");
        Intrinsics.checkNotNullParameter(targetAddress, "targetAddress");
        Intrinsics.checkNotNullParameter(sourceAddress, "sourceAddress");
        setDeviceId(id);
        try {
            if (targetAddress.length() != 8) {
                throw new ProtocolFailureException("Wrong length for client address");
            }
            if (sourceAddress.length() != 12) {
                throw new ProtocolFailureException("Wrong length for scanner address");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public Payload buildPayload() {
        Payload empty = Payload.Companion.empty();
        empty.setRetryCount(getCommand().getRetryCount());
        // Start byte 45 (ASCII '-') replaces the 63 (ASCII '?') that AddressedMessage puts first.
        Payload appendByte = empty.appendByte((byte) 45);
        if (getDeviceId() != null) {
            MessageID deviceId = getDeviceId();
            Intrinsics.checkNotNull(deviceId);
            appendByte = appendByte.append(CodecExtensionsKt.toPayload$default(deviceId.getId(), null, 1, null));
        }
        return appendByte.append(CodecExtensionsKt.toPayload$default(getAction(), null, 1, null)).applyFrom(getCommand());
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
