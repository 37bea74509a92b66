package textprotocolapi

import ble.exception.gatt.GattDisconnectException.DisconnectReason
import com.belrivio.core.shared.mellanor.event.Event

/** Hears what a protocol session reports: events, disconnects and errors. */
interface ProtocolDelegate {
    fun onError(throwable: Throwable)
    fun onReconnectStop()
    fun didDisconnect(disconnectReason: DisconnectReason)
    fun didReceiveEvent(event: Event)
}
