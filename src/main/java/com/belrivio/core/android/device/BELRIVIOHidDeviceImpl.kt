/*
 * Treats a scanned BLE device as an HID-capable device once the base connection setup has
 * finished. After that setup it looks up a transmit and a receive GATT characteristic by fixed
 * UUIDs and subscribes to notifications on the receive one. Each notification logs its payload and
 * clears pendingCompletions under that list's lock. isHidEnabled becomes true only when both
 * characteristics were found and the link is bonded. connectAsync stores shouldEnableHid's answer
 * in the scan record before the base connect runs.
 */
package com.belrivio.core.android.device

import android.bluetooth.BluetoothGattCharacteristic
import app.bluetooth.BleScanDevice
import app.bluetooth.DeviceBluetoothService
import app.chars.EmptyChars
import app.address.DeviceEventListener
import app.address.DeviceImpl
import app.address.ScanCallback2.ScanRecord2
import app.address.ScanService
import app.atomic.AtomicVar
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.uart.UartService
import app.scanner.format.Transport
import com.belrivio.core.shared.platform.PlatformLogger
import com.soywiz.klock.seconds
import kotlinx.coroutines.CompletableDeferred
import java.util.UUID

class BELRIVIOHidDeviceImpl(
    deviceScanner: ScanService,
    scanRecord: ScanRecord2,
    eventListener: DeviceEventListener? = null,
) : DeviceImpl(deviceScanner, scanRecord, eventListener) {
    companion object {
        val TAG = BELRIVIOHidDeviceImpl::class.simpleName!!
        val TX_UUID = UUID.fromString("569a4050-b87f-490c-92cb-11ba5ea5167c")
        val RX_UUID = UUID.fromString("569a4051-b87f-490c-92cb-11ba5ea5167c")
        private val TIMEOUT_SECONDS = 2.seconds

        private val CHAR_MAP = mapOf('\uE013' to Char(0x0D), '\uE015' to Char(0x09))
    }

    private var forceHidEnabled = false

    var txCharacteristic: BluetoothGattCharacteristic? = null
    var rxCharacteristic: BluetoothGattCharacteristic? = null
    var gattConnection: DeviceBluetoothService? = null
    /**
     * Shared with the notification listener; it is only changed inside withLockBlocking, and every
     * incoming notification empties it.
     */
    val pendingCompletions = AtomicVar(ArrayList<CompletableDeferred<Unit>>())

    override val eventSink: Transport?
        get() = super.eventSink

    /**
     * The base setup is awaited first, so the characteristic fields stay null until it completes
     * and this lookup runs.
     */
    override fun initConnectionFromBleServiceAsync(uartService: UartService, cancellationToken: CancelSignal): Task<Unit> = Task {
        super.initConnectionFromBleServiceAsync(uartService, cancellationToken).await()
        // When HID is not wanted, nothing below runs, the fields stay null, and isHidEnabled stays
        // false.
        if (shouldEnableHid()) {
            PlatformLogger.info(TAG, "HID: initConnectionFromBleServiceAsync")

            gattConnection = uartService.getDevice() as? DeviceBluetoothService
            // Cancellation is checked only when the service list arrives; a cancel after that
            // point does not undo the subscription.
            gattConnection?.supportedGattServices?.onSuccess { services ->
                if (!cancellationToken.isCancelled) {
                    // Takes the first service that has a characteristic with this UUID, giving
                    // null when services is null or nothing matches.
                    txCharacteristic = (services?.firstNotNullOfOrNull { service ->
                        service.characteristics.find { char ->
                            char.uuid == TX_UUID
                        }
                    })

                    rxCharacteristic = (services?.firstNotNullOfOrNull { service ->
                        service.characteristics.find { char ->
                            char.uuid == RX_UUID
                        }
                    })

                    // Notifications are switched on before the listener is attached, and only when
                    // the receive characteristic exists; the transmit one is not needed for this.
                    rxCharacteristic?.let { characteristic ->
                        gattConnection!!.setNotification(characteristic, true)
                        gattConnection!!.addNotificationListener(characteristic) { gatt, char ->
                            val data = char.value
                            // String(ByteArray) decodes the payload as UTF-8 for the log line.
                            PlatformLogger.info(TAG, "Reported ${String(data)}")

                            pendingCompletions.withLockBlocking {
                                it.clear()
                            }
                        }
                    }

                    // Logged even when isHidEnabled is false, for example when a characteristic is
                    // missing or the device is not bonded.
                    PlatformLogger.info(
                        "ConnectFactory",
                        "HID: done initConnectionFromBleServiceAsync With HID Enabled: ${isHidEnabled}"
                    )
                }
            }
        }
    }

    fun hasUnsupportedChar(): Boolean {
        // A set event sink is not supported here; the checked text is empty.
        if (eventSink != null) throw NullPointerException()
        val text = ""
        return EmptyChars.emptyChars().any {
            text.contains(it)
                    || text.lowercase().contains("\\u" + it.code.toString(16).lowercase())
        }
    }

    /**
     * Bonding is read live on each access, so the value can change after setup without the fields
     * changing.
     */
    override val isHidEnabled: Boolean
        get() = txCharacteristic != null && rxCharacteristic != null && gattConnection?.isBonded == true

    fun shouldEnableHid(): Boolean {
        // A record that is not a BleScanDevice can only qualify through hasUnsupportedChar or
        // forceHidEnabled.
        val device = (scanRecord as? BleScanDevice)
        return ((device != null && device.isConnected) || hasUnsupportedChar() || forceHidEnabled)
    }

    override fun connectAsync(cancellationToken: CancelSignal?): Task<Unit> {
        (scanRecord as? BleScanDevice)?.isConnected = shouldEnableHid()
        return super.connectAsync(cancellationToken)
    }
}
