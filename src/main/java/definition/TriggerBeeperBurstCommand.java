/*
 * Acknowledged beeper burst: repeat count as a hex byte string, pulse and period durations as
 * padded hex of width 3, then intensity as a hex byte string.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;

public final class TriggerBeeperBurstCommand extends BurstCommand {
    public TriggerBeeperBurstCommand(int i, int i2, int i3, int i4, CancelSignal cancelSignal) {
        super("TriggerBeeperBurst", new Payload(FstpNumberKt.toHexByteString(Companion.checkRepeat(i)) + FstpNumberKt.toPaddedHex(Companion.checkPulseDuration(i2), 3) + FstpNumberKt.toPaddedHex(Companion.checkPulseDuration(i3), 3) + FstpNumberKt.toHexByteString(Companion.checkIntensity(i4))), cancelSignal);
    }
}
