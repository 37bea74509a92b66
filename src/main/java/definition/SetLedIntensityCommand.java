/*
 * Acknowledged setLedIntensity command carrying a colour in FSTP form combined with a blank
 * payload, accepted only for devices older than the burst version.
 */
package definition;

import com.belrivio.core.shared.util.Color;
import com.belrivio.core.shared.util.Version;

import app.coroutine.bridge.CancelSignal;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;
import app.mellanor.record.PayloadDecoder;
import textprotocolapi.MellaNorApi;

import kotlin.jvm.internal.Intrinsics;

public final class SetLedIntensityCommand extends ActionCommand {

    public SetLedIntensityCommand(Color color, CancelSignal cancelSignal) {
        super("setLedIntensity", PayloadDecoder.combine(FstpNumberKt.toFstpProtocol(color), Payload.Companion.blank()), cancelSignal);
        Intrinsics.checkNotNullParameter(color, "color");
    }

    @Override
    public Payload payloadFor(Version version) {
        Intrinsics.checkNotNullParameter(version, "version");
        // Versions equal to or newer than MellaNorApi's burst version throw
        // UnsupportedOperationException; older versions get the stored payload.
        if (version.compareTo(MellaNorApi.Companion.getBurstVersion()) >= 0) {
            throw new UnsupportedOperationException("Only burst supported from 0.6");
        }
        return getPayload();
    }
}
