/*
 * Vibrator burst command, encoded like the beeper burst except that the intensity goes through
 * encodeIntensity, so 0 is sent as 0 and 50 as 223.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;

public final class TriggerVibratorBurstCommand extends BurstCommand {
    public TriggerVibratorBurstCommand(int i, int i2, int i3, int i4, CancelSignal cancelSignal) {
        super("TriggerVibratorBurst", new Payload(FstpNumberKt.toHexByteString(Companion.checkRepeat(i)) + FstpNumberKt.toPaddedHex(Companion.checkPulseDuration(i2), 3) + FstpNumberKt.toPaddedHex(Companion.checkPulseDuration(i3), 3) + FstpNumberKt.toHexByteString(Companion.encodeIntensity(i4))), cancelSignal);
    }
}
