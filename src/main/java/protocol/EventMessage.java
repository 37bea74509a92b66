/*
 * Unaddressed event message: it wraps an EventCommand for the event and records the message id as
 * device id. Its payload is the text '-', the device id and the action, followed by the command's
 * data through applyFrom; unlike AddressedMessage, its own code adds no addresses, length or
 * checksum.
 */
package protocol;

import com.belrivio.core.shared.mellanor.event.Event;
import com.belrivio.core.shared.util.CodecExtensionsKt;
import com.belrivio.core.shared.util.Version;

import definition.EventCommand;
import app.cysazo.number.MessageID;
import app.mellanor.record.Payload;
import device.protocol.AckResponse;

import kotlin.jvm.internal.Intrinsics;

public final class EventMessage extends BaseMessage<AckResponse> {
    public EventMessage(MessageID id, Event event, Version protocolVersion) {
        // Mask 2 leaves the EventCommand's cancel signal to Command's default, and the final null
        // is the parent's optional number.
        super(new EventCommand(event, null, 2, null), event.getEventName(), new Payload((byte) 6), protocolVersion, null);
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(event, "event");
        Intrinsics.checkNotNullParameter(protocolVersion, "protocolVersion");
        setDeviceId(id);
    }

    @Override
    public Payload createPayload() {
        StringBuilder sb = new StringBuilder();
        sb.append('-');
        MessageID deviceId = getDeviceId();
        return CodecExtensionsKt.toPayload$default(sb.append(deviceId != null ? deviceId.getId() : null).append(getAction()).toString(), null, 1, null).applyFrom(getCommand());
    }
}
