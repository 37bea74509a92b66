package app.uart

import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.mellanor.record.Payload
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import com.belrivio.core.shared.util.Version

/**
 * A serial link to a scanner: sends payloads and reports received chunks to its listener.
 */
interface UartService {
    /** How many requests may be in flight at once. */
    val maxActiveRequests: Int
    var listener: UartListener?
    val isConnected: Boolean
    val isTerminatorWritable: Boolean

    /** Whether received events are acknowledged on this link. */
    val isoSerial: Boolean
        get() = true

    fun setVersion(version: Version?)
    fun getPayloadSize(): Int
    fun changeTerminator(newTerminator: Byte): Task<Unit>
    fun closeConnection(reason: DisconnectReason?): Task<Unit>
    fun send(message: Payload, withResponse: Boolean, cancel: CancelSignal?): Task<Unit>
    fun readModuleVersion(): Task<String>
    fun enableNotifications(): Task<Unit>
    fun getDevice(): Any
    fun getDeviceName(): String = getDevice().toString()
    fun dumpLog(): String
}
