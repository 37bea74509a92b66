/*
 * Builds one chunk of a software update as a Load action for the given update type, encoding the
 * two numbers, the chunk length and the chunk bytes into the payload, and rejects chunk sizes
 * outside the allowed set.
 */
package definition;

import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType;

import app.coroutine.bridge.CancelSignal;
import ble.exception.ProtocolFailureException;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LoadSoftwarePackageCommand extends ActionCommand {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public LoadSoftwarePackageCommand(int i, int i2, UpdateType updateType, Payload payload, CancelSignal cancelSignal) {
        // The action is "Load" followed by the update type's string form. The first two numbers
        // are padded hex to the type's chunk size width, then the chunk length as a hex byte
        // string, then the chunk itself.
        super("Load" + updateType, new Payload(FstpNumberKt.toPaddedHex(i, updateType.getChunkSize()) + FstpNumberKt.toPaddedHex(i2, updateType.getChunkSize()) + FstpNumberKt.toHexByteString(payload.getSize()) + payload), cancelSignal);
        Intrinsics.checkNotNullParameter(updateType, "type");
        Intrinsics.checkNotNullParameter(payload, "payload");
        // Examples: sizes 128, 256 or 512 pass; 300 fails because 512 % 300 = 212, and 600 fails
        // for exceeding 512, unless i equals i2.
        try {
            // Only the last package may have a size that does not divide 512
            if ((payload.getSize() <= 512 && 512 % payload.getSize() == 0) || i == i2) {
            } else {
                throw new ProtocolFailureException("A Software Package can have a maximum of 512 bytes and the length should be a divider of 512");
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
