/*
 * Turns a scanned device record into a task that yields a UART service over BLE. One shared
 * instance, obtained through getInstance, builds a Bluetooth service for the record's address. If
 * the record is already connected, it bonds first and waits. It then connects, finds the UART
 * service by the supported UUIDs and requests a larger MTU. On any failure it disconnects and
 * closes the service before rethrowing the original error.
 */
package com.belrivio.core.android.device

import android.annotation.SuppressLint
import android.content.Context
import com.belrivio.core.shared.platform.PlatformLogger
import app.bluetooth.BleScanDevice
import app.bluetooth.DeviceBluetoothService
import app.error.handling.handle
import app.collections.sync.BleUartService
import app.address.ScanCallback2
import app.address.ScanDecoder
import com.belrivio.core.shared.device.BELRIVIODevice
import ble.exception.gatt.GattDisconnectException
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.uart.UartService
import kotlin.time.Duration.Companion.seconds

class BLEConnectFactory private constructor (val context: Context) : ScanDecoder {
    companion object {

        @SuppressLint("StaticFieldLeak")
        private var instance: BLEConnectFactory? = null

        /**
         * Stores the application context, so the first call fixes the context for every later
         * caller and later arguments are ignored.
         */
        fun getInstance(context: Context) : BLEConnectFactory {
            // Synchronized block ensures there is no instance duplication when simultaneous access
            // to the function (from different threads)
            synchronized(this) {
                if (instance == null) {
                    instance = BLEConnectFactory(context.applicationContext)
                }
            }

            // Never null here, since the block above assigns it when null and nothing clears it.
            return instance!!
        }

        val TAG = BLEConnectFactory::class.simpleName!!

    }

    val bondWait = 3.seconds

    private fun isDeviceHidActive(device: ScanCallback2.ScanRecord2) =
        device is BleScanDevice && device.isConnected

    override fun decode(scannedDevice: ScanCallback2.ScanRecord2, cancelContext: CancelSignal?): Task<UartService> {
        return Task {
            PlatformLogger.info(TAG, "Starting to create connection via BLE... Hid Active: ${isDeviceHidActive(scannedDevice)}")
            if (scannedDevice !is BleScanDevice) {
                throw UnsupportedOperationException("Device is not supported by BLE Stack.")
            }

            // connectNow is false, so no connection starts until connect() below, after any
            // bonding has finished.
            val service = DeviceBluetoothService(context, scannedDevice.address.toString(), autoConnect = false, connectNow = false)

            try {
                if (isDeviceHidActive(scannedDevice)) {
                    // HID is active: create the bond and wait before connecting
                    service.createBond().disconnectOn(token).await()
                    releaseToken()
                    // The three-second wait after bonding is cancelled through cancelContext, not
                    // token.
                    Task.delay(bondWait).disconnectOn(cancelContext).await()
                }

                service.connect()

                // apply returns the found UART service unchanged, so it becomes the task's result
                // once the MTU request of 247 completes.
                BleUartService.findUartService(service, BELRIVIODevice.supportedServiceUuids, token).await().apply {
                    service.requestMtu(247).disconnectOn(token).await()
                }
            } catch (e: Throwable) {
                PlatformLogger.info(TAG, "Got exception from BLE...")

                try {
                    service.disconnectAndClose(GattDisconnectException.DisconnectReason.DEVICE_FAILED_CONNECT).await()
                } catch (e: Throwable) {
                    // If closing fails too, this waits two seconds and passes the close error to
                    // handle.
                    Task.delay(2.seconds).await()
                    e.handle()
                }

                // This rethrows the connection failure rather than any close error, so callers see
                // the original cause.
                throw e
            }
        }
    }
}
