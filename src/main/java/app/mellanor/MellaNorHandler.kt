/*
 * Runs a session with a scanner over a UART service by placing itself between the service and the
 * service's former listener. Every UART callback is forwarded both to that former listener and to
 * an optional Listener. Protocol work goes to a ResponseHandler: construction starts its connect,
 * and once connected, incoming messages are passed to it in arrival order. Requests wait for the
 * connect and for the latest terminator change before they are sent. If the connect fails, the
 * Listener is told and the connection is closed, which detaches from the service before the UART
 * link is closed.
 */
package app.mellanor

import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import definition.Command
import device.protocol.ParsedResponse
import app.error.handling.isIgnorable
import protocol.BaseMessage
import app.mellanor.record.Payload
import app.uart.UartListener
import app.uart.UartService
import ble.exception.gatt.GattDisconnectException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.Event

class MellaNorHandler(
    val uartService: UartService,
    private val responseHandler: ResponseHandler,
    cancelSignal: CancelSignal?,
) {
    /**
     * The listener the UART service had before this handler replaced it; it still hears each
     * callback, before listener does.
     */
    private val uartDelegate: UartListener?

    private val uartListener = this.UartServiceDelegate()
    var listener: Listener? = null

    /**
     * The newest terminator-change task; requests wait on it so they follow any change asked for
     * before them.
     */
    var terminatorResult: Task<Boolean>? = null
        private set
    val connectTask: Task<*>

    private inner class UartServiceDelegate() : UartListener {
        private val tag = "mellaNorUARTServiceDelegate"
        // The task for the last received message, which the next message's task joins first.
        private var previous: Task<*>? = null

        override fun onError(throwable: Throwable) {
            super.onError(throwable)
            uartDelegate?.onError(throwable)
            listener?.onError(throwable)
        }

        override fun onConnected() {
            super.onConnected()
            uartDelegate?.onConnected()
            listener?.onConnected()
        }

        override fun onDisconnected(reason: DisconnectReason) {
            super.onDisconnected(reason)
            val error = GattDisconnectException(-1, reason, "Device Disconnected")
            // The disconnect is reported to responseHandler as an error before either listener is
            // notified.
            responseHandler.reportError(error)
            uartDelegate?.onDisconnected(reason)
            listener?.onDisconnected(reason)
        }

        override fun onMessage(message: Payload) {
            super.onMessage(message)
            PlatformLogger.info(tag, "didReceive: ${message.text}")
            uartDelegate?.onMessage(message)
            // Failures while handling this message are tracked in analytics and reach listener
            // only, not the former UART listener. Once connected, messages are handled in the order
            // they came: the event window drops an event that is handled after a newer one.
            val before = previous?.takeIf { connectTask.isDone }
            // Until connectTask is done, before is null, so messages that arrive during connecting
            // start at once without waiting on one another.
            previous = Task { before?.join()
            responseHandler.sendMessage(message) { event ->
                PlatformLogger.info(tag, "Event: ${event.eventName}")
                listener?.onEvent(event)
            }.await() }.onError { error ->
                Platform.analytics.trackEvent(
                    "Receive Error",
                    mapOf(
                        "exception" to (error::class.simpleName ?: ""),
                        "exc_message" to (error.message ?: ""),
                        "message_received" to message.toString()
                    )
                )
                listener?.onError(error)
            }
        }
    }

    /**
     * Does the protocol work: connecting, terminator changes, incoming messages, requests and
     * detaching; MellaNorHandler only orders the calls to it and routes its results.
     */
    interface ResponseHandler {
        val handlerCode: Int
        fun changeTerminator(terminator: Byte): Task<Boolean>
        fun sendMessage(message: Payload, onEvent: (Event) -> Unit): Task<*>
        fun <T> sendRequest(request: definition.Command<T>, waitForConnect: Boolean): Task<BaseMessage<T>>
        fun reportError(throwable: Throwable)
        fun connect(cancelSignal: CancelSignal?): Task<*>
        fun detachFromUartService(cancelSignal: CancelSignal? = null): Task<*>
    }

    init {
        uartDelegate = uartService.listener
        uartService.listener = uartListener
        // listener starts as null and is set only after construction, so a connect failure reaches
        // it only if it was assigned by the time this task completes.
        connectTask = connectUart(cancelSignal).onComplete {
            try {
                it.getOrThrow()
            } catch (e: Throwable) {
                listener?.onError(e)
                closeConnection()
            }
        }
    }

    /** Completes when the session is open: the scanner's ConnectEvent has arrived. */
    fun initialize(): Task<Unit> = Task { connectTask.await() }

    private fun connectUart(cancelSignal: CancelSignal?): Task<*> {
        return responseHandler.connect(cancelSignal)
    }

    @Synchronized
    fun changeTerminator(terminator: Byte): Task<Boolean> = terminatorResult.let { previous -> Task {
        // Each change waits on the one read under the lock, so changes reach responseHandler in
        // call order and terminatorResult always holds the newest.
        previous?.waitForResult()
        responseHandler.changeTerminator(terminator).await()
    }.also { terminatorResult = it } }

    fun closeConnection(reason: DisconnectReason? = null): Task<Unit> = Task {
        val disconnect = responseHandler.detachFromUartService().cancelAfterMillis(3000)
        // The UART connection is closed only after the detach request has been waited on; awaiting
        // it again at the end makes its outcome the outcome of this task.
        disconnect.waitForResult()
        uartService.closeConnection(reason).await()
        disconnect.await()
    }

    val isReady: Boolean
        get() = uartService.isConnected && connectTask.isDone

    val handlerCode: Int
        get() = responseHandler.handlerCode

    val deviceName: String
        get() = uartService.getDeviceName()

    fun <T> getResponseToRequest(request: definition.Command<T>, wait: Boolean = false): Task<ParsedResponse<T>> =
        Task(request.protocolContext) {
            try {
                // The request is held until the session has opened and any pending terminator
                // change has been waited on.
                connectTask.waitForResult()
                terminatorResult?.waitForResult()
                releaseToken()
                val m = responseHandler.sendRequest(request, wait).await()
                m.awaitPayload() as ParsedResponse<T>
            } catch (e: Throwable) {
                // Errors that are not ignorable are recorded for analytics along with the device
                // name, and every error is rethrown to the caller.
                if (!e.isIgnorable()) {
                    Platform.analytics.setCustomValue("UART Log", "Error: ${e.message}\n\n${uartService.getDeviceName()}")
                }
                throw e
            }
        }

    /**
     * Every callback defaults to doing nothing, so an implementer overrides only those it needs.
     */
    interface Listener {
        fun onConnected() {}
        fun onDisconnected(reason: DisconnectReason) {}
        fun onError(throwable: Throwable) {}
        fun onEvent(event: Event) {}
    }
}
