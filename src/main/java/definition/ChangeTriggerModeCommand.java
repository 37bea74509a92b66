/*
 * Builds the ChangeTriggerMode command, whose payload packs an aim mode and a scan trigger mode.
 * ScanTriggerMode and PickingMode carry the integer codes sent to the device. AimMode combines a
 * picking mode with repeated-aiming and continuous-scanning switches, turns them into a bit mask
 * with toFlags, and can swap its picking mode through findMatching while keeping the other two
 * switches.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.cysazo.number.FstpNumberKt;
import app.mellanor.record.Payload;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public class ChangeTriggerModeCommand extends ActionCommand {

    public enum ScanTriggerMode {
        Disabled(0),
        Button(1),
        Touch(2),
        /**
         * ButtonAndTouch's value 3 is Button's 1 OR Touch's 2.
         */
        ButtonAndTouch(3);
        
        public static final Companion Companion = new Companion(null);
        private final int value;

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }

        private ScanTriggerMode(int i) {
            this.value = i;
        }

        public final int getValue() {
            return this.value;
        }
    }

    public enum PickingMode {
        DISABLED(0),
        ENABLED(1);
        
        public static final Companion Companion = new Companion(null);
        private final int value;

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }

        private PickingMode(int i) {
            this.value = i;
        }

        public final int getValue() {
            return this.value;
        }
    }

    public enum AimMode {
        /**
         * The eight constants cover each combination of picking mode, repeated aiming and
         * continuous scanning exactly once.
         */
        Default(ChangeTriggerModeCommand.PickingMode.DISABLED, false, false),
        PickingMode(ChangeTriggerModeCommand.PickingMode.ENABLED, false, false),
        RepeatedAiming(ChangeTriggerModeCommand.PickingMode.DISABLED, true, false),
        PickingModeRepeatedAiming(ChangeTriggerModeCommand.PickingMode.ENABLED, true, false),
        ContinuousScanning(ChangeTriggerModeCommand.PickingMode.DISABLED, false, true),
        PickingModeContinuousScanning(ChangeTriggerModeCommand.PickingMode.ENABLED, false, true),
        RepeatedAimingContinuousScanning(ChangeTriggerModeCommand.PickingMode.DISABLED, true, true),
        PickingModeRepeatedAimingContinuousScanning(ChangeTriggerModeCommand.PickingMode.ENABLED, true, true);
        
        public static final Companion Companion = new Companion(null);
        private final boolean continuousScanning;
        private final PickingMode pickingMode;
        private final boolean repeatedAiming;

        public static final class Companion {
            private Companion() {
            }

            public Companion(DefaultConstructorMarker marker) {
                this();
            }
        }

        private AimMode(PickingMode pickingMode, boolean z, boolean z2) {
            this.pickingMode = pickingMode;
            this.repeatedAiming = z;
            this.continuousScanning = z2;
        }

        public final boolean isContinuousScanning() {
            return this.continuousScanning;
        }

        /**
         * Bit 0 is the picking mode value, bit 1 repeated aiming, bit 2 continuous scanning.
         * Example: PickingModeContinuousScanning gives 1 | 0 | 4 = 5, and RepeatedAiming gives 0 |
         * 2 | 0 = 2.
         */
        public final int toFlags() {
            return (this.pickingMode.getValue() | (this.repeatedAiming ? 2 : 0)) | (this.continuousScanning ? 4 : 0);
        }

        /**
         * Scans all constants for the one with the requested picking mode and this constant's
         * aiming and scanning switches, returning Default if none matches. Example:
         * RepeatedAiming.findMatching(ENABLED) returns PickingModeRepeatedAiming, and
         * PickingMode.findMatching(DISABLED) returns Default.
         */
        public final AimMode findMatching(PickingMode pickingMode) {
            Intrinsics.checkNotNullParameter(pickingMode, "pickingMode");
            AimMode aimMode = null;
            for (AimMode aimMode2 : values()) {
                if (aimMode2.pickingMode == pickingMode && aimMode2.repeatedAiming == this.repeatedAiming && aimMode2.continuousScanning == this.continuousScanning) {
                    aimMode = aimMode2;
                    break;
                }
            }
            return aimMode == null ? Default : aimMode;
        }
    }

    public ChangeTriggerModeCommand(ScanTriggerMode scanTriggerMode, AimMode aimMode, CancelSignal cancelSignal) {
        // The aim flags come first and the trigger mode value second, each as padded hex of width
        // 1. Example: Touch with ContinuousScanning puts the padded hex of 4 before that of 2.
        super("ChangeTriggerMode", new Payload(FstpNumberKt.toPaddedHex(aimMode.toFlags(), 1) + FstpNumberKt.toPaddedHex(scanTriggerMode.getValue(), 1)), cancelSignal);
        Intrinsics.checkNotNullParameter(scanTriggerMode, "scanTriggerMode");
        Intrinsics.checkNotNullParameter(aimMode, "aimMode");
    }
}
