/*
 * Shared base and value checks for the beeper, LED and vibrator burst commands, which are
 * acknowledged actions. Their constructors run the BurstValidator checks while building the
 * payload, so an out-of-range argument throws ProtocolFailureException before Command is ever
 * constructed.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import ble.exception.ProtocolFailureException;
import app.mellanor.record.Payload;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class BurstCommand extends ActionCommand {
    public static final BurstValidator Companion = new BurstValidator(null);

    public static final class BurstValidator {
        private BurstValidator() {
        }

        public BurstValidator(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Pulse and period durations must lie in 10..4095 inclusive; the burst subclasses encode
         * them as padded hex of width 3.
         */
        public final int checkPulseDuration(int i) {
            try {
                if (10 <= i && i <= 4095) {
                    return i;
                }
                throw new ProtocolFailureException("PulseDuration and PeriodDuration should not be smaller than 10 and not greater than 4095");
            } catch (Throwable error) {
                // The caught exception is rethrown unchanged through sneakyThrow, so callers get
                // the original ProtocolFailureException without a throws clause.
                throw sneakyThrow(error);
            }
        }

        public final int checkIntensity(int i) {
            try {
                if (i >= 0 && i <= 100) {
                    return i;
                }
                throw new ProtocolFailureException("Intensity should be between 0 and 100");
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        }

        public final int checkRepeat(int i) {
            try {
                if (i >= 0 && i <= 10) {
                    return i;
                }
                throw new ProtocolFailureException("Repeat should be between 0 and 10");
            } catch (Throwable error) {
                throw sneakyThrow(error);
            }
        }

        /**
         * Zero stays zero; any other valid value is scaled into 191..255. Example: 50 gives
         * 50*64/100 = 32, plus 191 = 223; 1 gives 0 + 191 = 191; 100 gives 64 + 191 = 255.
         */
        public final int encodeIntensity(int i) {
            // The return value is ignored; the call is only there to throw for values outside
            // 0..100.
            checkIntensity(i);
            return i == 0 ? i : (i * 64) / 100 + 191;
        }

        // Rethrows a checked exception without declaring it.
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    public BurstCommand(String str, Payload payload, CancelSignal cancelSignal) {
        super(str, payload, cancelSignal);
        Intrinsics.checkNotNullParameter(str, "name");
        Intrinsics.checkNotNullParameter(payload, "payload");
    }
}
