package app.address;

import app.barcode.Barcode;

import ble.exception.gatt.GattDisconnectException;

import com.belrivio.core.shared.layout.button.ButtonClickedEvent;
import com.belrivio.core.shared.layout.element.Button;
import com.belrivio.core.shared.mellanor.event.Event;
import com.belrivio.core.shared.mellanor.event.RequestShutdown;
import com.belrivio.core.shared.mellanor.event.ScanEvent;
import com.belrivio.core.shared.mellanor.event.TouchEvent;
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress;

/**
 * Every method has a fallback in DeviceListenerDefaults. The boolean ones differ: shutdown and
 * allows-scan default to true, enabled-changed follows the device, and error defaults to false.
 */
public interface DeviceListener {
    void onStatus(ScannerDevice device, int status);

    void onUpdate(ScannerDevice device, SoftwareUpdateProgress progress);

    void onPointerEvent(ScannerDevice device, double x, double y, int pointerId, TouchEvent event);

    boolean onShutdownRequested(ScannerDevice device, RequestShutdown event);

    void onConnect(ScannerDevice device);

    void onDisconnect(ScannerDevice device);

    void onIdle(ScannerDevice device);

    boolean onEnabledChanged(ScannerDevice device, boolean enabled);

    void onPaused(ScannerDevice device);

    void onButton(ScannerDevice device, Button button, ButtonClickedEvent event);

    void onScanFound(ScannerDevice device, Barcode barcode, ScanEvent event);

    boolean onAllowsScan(ScannerDevice device);

    boolean onError(ScannerDevice device, Throwable throwable);

    void onUpdateProgress(ScannerDevice device, SoftwareUpdateProgress progress);

    void onReady(ScannerDevice device);

    void onRawPacket(ScannerDevice device, Event event);

    void onScanStopped(ScannerDevice device, GattDisconnectException.DisconnectReason reason);

    void onClosed(ScannerDevice device);

    final class DeviceListenerDefaults {
        /**
         * Defaults to true when the listener does not override it.
         */
        public static boolean onShutdownRequested(DeviceListener listener, ScannerDevice device, RequestShutdown event) {
            return true;
        }

        public static void onStatus(DeviceListener listener, ScannerDevice device, int status) {
        }

        public static boolean onAllowsScan(DeviceListener listener, ScannerDevice device) {
            return true;
        }

        public static boolean onEnabledChanged(DeviceListener listener, ScannerDevice device, boolean enabled) {
            // The default answer is not a constant. It follows the device's reconnect preference
            // at the time of the call.
            return device.getPreferReconnect();
        }

        public static void onButton(DeviceListener listener, ScannerDevice device, Button button, ButtonClickedEvent event) {
        }

        public static void onConnect(DeviceListener listener, ScannerDevice device) {
        }

        public static void onScanStopped(DeviceListener listener, ScannerDevice device, GattDisconnectException.DisconnectReason reason) {
        }

        public static void onRawPacket(DeviceListener listener, ScannerDevice device, Event event) {
        }

        public static void onScanFound(DeviceListener listener, ScannerDevice device, Barcode barcode, ScanEvent event) {
        }

        public static void onDisconnect(DeviceListener listener, ScannerDevice device) {
        }

        public static void onIdle(DeviceListener listener, ScannerDevice device) {
        }

        public static void onPaused(DeviceListener listener, ScannerDevice device) {
        }

        public static void onReady(DeviceListener listener, ScannerDevice device) {
        }

        public static void onClosed(DeviceListener listener, ScannerDevice device) {
        }

        public static void onPointerEvent(DeviceListener listener, ScannerDevice device, double x, double y, int pointerId, TouchEvent event) {
        }

        /**
         * The only boolean default that returns false.
         */
        public static boolean onError(DeviceListener listener, ScannerDevice device, Throwable throwable) {
            return false;
        }

        public static void onUpdate(DeviceListener listener, ScannerDevice device, SoftwareUpdateProgress progress) {
            // Forwards to onUpdateProgress, so a listener that overrides only onUpdateProgress
            // still receives updates. Overriding onUpdate without calling it ends that forwarding.
            listener.onUpdateProgress(device, progress);
        }

        public static void onUpdateProgress(DeviceListener listener, ScannerDevice device, SoftwareUpdateProgress progress) {
        }
    }
}
