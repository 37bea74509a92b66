/*
 * Callbacks a device reports to: connection lifecycle from connect through ready, idle, pause,
 * disconnect and close, plus touch, button and barcode input, software update progress, charging,
 * battery level, status codes and raw events. Each method has a default body, so an implementer
 * overrides only the events it handles, and an empty implementation is valid. Four methods return
 * a boolean answer to the caller instead of only being notified.
 */
package app.address;

import app.scanner.barcode.ScanData;

import ble.exception.gatt.GattDisconnectException;

import com.belrivio.core.shared.device.BELRIVIODevice;
import com.belrivio.core.shared.layout.button.ButtonClickedEvent;
import com.belrivio.core.shared.layout.element.Button;
import com.belrivio.core.shared.mellanor.event.Event;
import com.belrivio.core.shared.mellanor.event.RequestShutdown;
import com.belrivio.core.shared.mellanor.event.ScanEvent;
import com.belrivio.core.shared.mellanor.event.TouchEvent;
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress;

/**
 * Every method has a default. The boolean ones differ: shutdown and allows-scan default to true,
 * enabled-changed follows the device, and error defaults to false.
 */
public interface DeviceListener {
    default void onStatusChanged(BELRIVIODevice device, int status) {
    }

    default void onUpdateAvailable(BELRIVIODevice device, SoftwareUpdateProgress progress) {
        // Forwards to onUpdateProgress, so a listener that overrides only onUpdateProgress
        // still receives updates. Overriding onUpdateAvailable without calling it ends that forwarding.
        onUpdateProgress(device, progress);
    }

    default void onTouch(BELRIVIODevice device, double x, double y, int pointerId, TouchEvent event) {
    }

    default boolean onShutdownRequested(BELRIVIODevice device, RequestShutdown event) {
        return true;
    }

    default void onConnected(BELRIVIODevice device) {
    }

    default void onDisconnected(BELRIVIODevice device) {
    }

    default void onIdle(BELRIVIODevice device) {
    }

    default boolean onEnabledChanged(BELRIVIODevice device, boolean enabled) {
        // The default ignores the enabled argument and answers with the device's own
        // prefer-reconnect setting, so a listener that must react to enabling or disabling has to
        // override this.
        return device.getPreferReconnect();
    }

    default void onPaused(BELRIVIODevice device) {
    }

    default void onButtonPressed(BELRIVIODevice device, Button button, ButtonClickedEvent event) {
    }

    default void onBarcodeScanned(BELRIVIODevice device, ScanData barcode, ScanEvent event) {
    }

    default boolean allowsScan(BELRIVIODevice device) {
        return true;
    }

    default boolean onError(BELRIVIODevice device, Throwable throwable) {
        return false;
    }

    default void onUpdateProgress(BELRIVIODevice device, SoftwareUpdateProgress progress) {
    }

    default void onReady(BELRIVIODevice device) {
    }

    default void onEvent(BELRIVIODevice device, Event event) {
    }

    /**
     * Takes its reason from the BLE disconnect exception type, unlike the scan-job callbacks,
     * which use their own stop-reason enum.
     */
    default void onScanStopped(BELRIVIODevice device, GattDisconnectException.DisconnectReason reason) {
    }

    default void onClosed(BELRIVIODevice device) {
    }

    default void onCharging(BELRIVIODevice device) {
    }

    default void onBatteryLevelChanged(BELRIVIODevice device, int level) {
    }
}
