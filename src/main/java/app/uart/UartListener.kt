package app.uart

import app.mellanor.record.Payload
import ble.exception.gatt.GattDisconnectException.DisconnectReason

/**
 * Receives what a UartService reports. Every callback does nothing by default.
 */
interface UartListener {
    fun onError(throwable: Throwable) {}
    fun onConnected() {}
    fun onDisconnected(reason: DisconnectReason) {}
    fun onMessage(message: Payload) {}
}
