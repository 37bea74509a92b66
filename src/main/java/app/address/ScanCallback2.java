/*
 * Callback contract for a scan job started through ScanService, plus the shape of the
 * advertisement records it delivers. Only onScanError must be implemented; every other callback
 * defaults to doing nothing. ScanRecord2 carries a record's raw bytes, timestamp, name, signal
 * strength, address and optional connect code, and its decode method hands the record to that
 * record's own ScanDecoder to get a UART service task. ScanStopReason pairs each way a scan can
 * end with a throwable describing it.
 */
package app.address;

import app.coroutine.bridge.CancelSignal;
import app.coroutine.bridge.Task;
import app.coroutine.bridge.TimeoutException;

import ble.exception.gatt.BluetoothNotInitializedException;
import ble.exception.gatt.GattException;
import ble.exception.gatt.MissingPermissionsException;
import app.uart.UartService;

import com.belrivio.core.shared.device.BELRIVIODevice;

import java.util.concurrent.CancellationException;

public interface ScanCallback2 {
    default void onScanJobUpdated(ScanService.ScanJob scanJob, boolean timer) {
    }

    /** A matching record (the job's target code, or any "HS 50" without a target). */
    default void onScanResult(ScanService.ScanJob scanJob, ScanRecord2 scanRecord) {
    }

    /** A record that was lost (not seen for the cache duration). */
    default void onScanRecordUpdated(ScanService.ScanJob scanJob, ScanRecord2 scanRecord) {
    }

    void onScanError(ScanService.ScanJob scanJob, Throwable throwable);

    default void onScanStopped(ScanService.ScanJob scanJob, ScanStopReason reason) {
    }

    default void onScanFound(ScanService.ScanJob scanJob, ScanRecord2 scanRecord) {
    }

    enum ScanStopReason {
        /**
         * Each constant builds its cause once, when the enum class initializes, so every
         * getCause() call for a reason returns the same shared exception instance, stack trace
         * included.
         */
        JobTimeout(new TimeoutException("Scan Timed out")),
        Disabled(new BluetoothNotInitializedException()),
        LostPermissions(new MissingPermissionsException()),
        StoppedByUser(new CancellationException("Stopped by user")),
        Unknown(new GattException("Scan stopped due to unknown reason"));

        private final Throwable cause;

        ScanStopReason(Throwable cause) {
            this.cause = cause;
        }

        public final Throwable getCause() {
            return cause;
        }
    }

    interface ScanRecord2 {
        /**
         * ScanJobImpl passes the matched target here and reports the returned record instead of
         * the original.
         */
        ScanRecord2 withCode(ConnectionCode code);

        ScanDecoder getDecoder();

        BELRIVIODevice getDevice();

        byte[] getRawBytes();

        /** When the record was seen, in unix milliseconds. */
        double getTimestamp();

        String getName();

        int getSignalStrength();

        /** The device address. */
        DeviceAddress getAddress();

        /** The connect code, if known. */
        ConnectionCode getCode();

        default Task<UartService> decode(CancelSignal cancellationSignal) {
            return ScanRecordDefaults.decode(this, cancellationSignal);
        }

        boolean isValid();

        /**
         * Static holder for the decode default, so it can also be called with an explicit record.
         */
        final class ScanRecordDefaults {
            public static Task<UartService> decode(ScanRecord2 record, CancelSignal cancellationSignal) {
                return record.getDecoder().decode(record, cancellationSignal);
            }
        }
    }

    /**
     * Static counterparts of three default callbacks; calling them does nothing.
     */
    final class ScanCallbackDefaults {
        public static void onScanFound(ScanCallback2 callback, ScanService.ScanJob scanJob, ScanRecord2 scanRecord) {
        }

        public static void onScanJobUpdated(ScanCallback2 callback, ScanService.ScanJob scanJob, boolean timer) {
        }

        public static void onScanStopped(ScanCallback2 callback, ScanService.ScanJob scanJob, ScanStopReason reason) {
        }
    }
}
