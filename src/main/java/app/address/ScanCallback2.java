package app.address;

import app.coroutine.bridge.CancelSignal;
import app.coroutine.bridge.Task;
import app.coroutine.bridge.TimeoutException;

import ble.exception.gatt.BluetoothNotInitializedException;
import ble.exception.gatt.GattException;
import ble.exception.gatt.MissingPermissionsException;
import ble.service.UartService;

import java.util.concurrent.CancellationException;

public interface ScanCallback2 {
    void onScanJobUpdated(ScanService.ScanJob scanJob, boolean timer);

    void onScanResult(ScanService.ScanJob scanJob, ScanRecord2 scanRecord);

    void onScanError(ScanService.ScanJob scanJob, Throwable throwable);

    void onScanStopped(ScanService.ScanJob scanJob, ScanStopReason reason);

    void onScanFound(ScanService.ScanJob scanJob, ScanRecord2 scanRecord);

    /**
     * Each throwable is built once, when its enum constant is initialized, and is shared by every
     * stop. Its stack trace therefore points to enum setup, not to where the scan stopped.
     */
    enum ScanStopReason {
        JobTimeout(new TimeoutException("Scan Timed out")),
        Disabled(new BluetoothNotInitializedException(null, null, 3, null)),
        LostPermissions(new MissingPermissionsException(null, null, 3, null)),
        StoppedByUser(new CancellationException("Stopped by user")),
        Unknown(new GattException("Scan stopped due to unknown reason", null, 2, null));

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
         * ScanJobImpl calls this to attach the matched target before it reports the result.
         */
        ScanRecord2 withCode(ScanSupport code);

        ScanDecoder getDecoder();

        ScannerDevice getDevice();

        byte[] getScanRecord();

        ScanUtility getUtility();

        double getTimestamp();

        String getName();

        int getRssi();

        ScanSupport getSupport();

        Task<UartService> decode(CancelSignal cancellationSignal);

        boolean isValid();

        final class ScanRecordDefaults {
            /**
             * Default decode passes the record itself to the record's own decoder.
             */
            public static Task<UartService> decode(ScanRecord2 record, CancelSignal cancellationSignal) {
                return record.getDecoder().decode(record, cancellationSignal);
            }
        }
    }

    /**
     * No-op defaults for the optional callbacks. onScanResult and onScanError have no default, so
     * implementers must always supply them.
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
