/*
 * Wraps a command in an addressed, checksummed frame. buildPayload makes the body: a start byte,
 * the device id if set, the action text and then the command's own data via applyFrom. buildFrame
 * puts a fixed header, the 8-character target address, the 12-character source address and the
 * body length in front of that body, and createPayload appends the CRC-16 of the frame as hex. The
 * retry count is copied from the command to the body and from the body to the frame.
 */
package protocol;

import com.belrivio.core.shared.util.CodecExtensionsKt;
import com.belrivio.core.shared.util.Version;

import ble.exception.ProtocolFailureException;
import app.checksum.Crc16;
import definition.Command;
import app.cysazo.number.MessageID;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class AddressedMessage<T> extends BaseMessage<T> {
    private final String sourceAddress;
    private final String targetAddress;

    public AddressedMessage(Command<T> requestSource, String action, Payload payload, Version protocolVersion, String targetAddress, String sourceAddress, Integer num) {
        super(requestSource, action, payload, protocolVersion, num);
        Intrinsics.checkNotNullParameter(requestSource, "requestSource");
        Intrinsics.checkNotNullParameter(action, "action");
        Intrinsics.checkNotNullParameter(payload, "payload");
        Intrinsics.checkNotNullParameter(protocolVersion, "protocolVersion");
        Intrinsics.checkNotNullParameter(targetAddress, "targetAddress");
        Intrinsics.checkNotNullParameter(sourceAddress, "sourceAddress");
        this.targetAddress = targetAddress;
        this.sourceAddress = sourceAddress;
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

    /**
     * Default-argument constructor: when bit 0x40 of the mask is set the last argument is dropped
     * and null is passed instead.
     */
    public AddressedMessage(Command command, String action, Payload payload, Version protocolVersion, String targetAddress, String sourceAddress, Integer num, int mask, DefaultConstructorMarker marker) {
        this(command, action, payload, protocolVersion, targetAddress, sourceAddress, (mask & 0x40) != 0 ? null : num);
    }

    @Override
    public Payload createPayload() {
        // The frame is built twice here, once for the output and once inside describePayload for
        // the checksum, so both come from the same fields.
        return buildFrame().append(CodecExtensionsKt.toPayload$default(describePayload(), null, 1, null));
    }

    protected final String describePayload() {
        return Crc16.Companion.toHexChecksum(buildFrame().getBytes());
    }

    public Payload buildPayload() {
        Payload empty = Payload.Companion.empty();
        empty.setRetryCount(getCommand().getRetryCount());
        Payload appendByte = empty.appendByte((byte) 63);
        if (getDeviceId() != null) {
            MessageID deviceId = getDeviceId();
            Intrinsics.checkNotNull(deviceId);
            appendByte = appendByte.append(CodecExtensionsKt.toPayload$default(deviceId.getId(), null, 1, null));
        }
        return appendByte.append(CodecExtensionsKt.toPayload$default(getAction(), null, 1, null)).applyFrom(getCommand());
    }

    public Payload buildFrame() {
        try {
            // Bodies over 247 bytes are rejected, so the length always fits the two hex digits
            // written below: 247 is F7, and a 20-byte body is written as 14.
            if (buildPayload().getSize() > 247) {
                throw new Exception("Message too big: " + buildPayload() + ". Size: " + buildPayload().getSize());
            }
            // Frame header, both addresses and the payload length as two hex digits
            Payload applyFrom = new Payload("[()]" + this.targetAddress + this.sourceAddress + FstpNumberKt.toPaddedHex(buildPayload().getSize(), 2)).applyFrom(buildPayload());
            // Each buildPayload call rebuilds the body from the command; this one only supplies
            // the retry count copied onto the frame.
            applyFrom.setRetryCount(buildPayload().getRetryCount());
            return applyFrom;
        } catch (Throwable error) {
            // Both the size Exception and any failure while building are rethrown unchanged and
            // undeclared.
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
