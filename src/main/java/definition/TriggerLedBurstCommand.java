/*
 * LED burst command: same repeat and duration encoding as the other bursts, but ending with the
 * colour in its FSTP form instead of an intensity, and keeping the colour for getColor.
 */
package definition;

import com.belrivio.core.shared.util.Color;

import app.coroutine.bridge.CancelSignal;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;

import kotlin.jvm.internal.Intrinsics;

public final class TriggerLedBurstCommand extends BurstCommand {
    private final Color color;

    public TriggerLedBurstCommand(int i, int i2, int i3, Color color2, CancelSignal cancelSignal) {
        // Durations 10 and 4095 pass; 9 or 4096 throw ProtocolFailureException.
        super("TriggerLEDBurst", new Payload(FstpNumberKt.toHexByteString(Companion.checkRepeat(i)) + FstpNumberKt.toPaddedHex(Companion.checkPulseDuration(i2), 3) + FstpNumberKt.toPaddedHex(Companion.checkPulseDuration(i3), 3) + FstpNumberKt.toFstpProtocol(color2)), cancelSignal);
        Intrinsics.checkNotNullParameter(color2, "color");
        this.color = color2;
    }

    public final Color getColor() {
        return this.color;
    }
}
