/*
 * Wraps a UART service so that received chunks are rebuilt into terminator-delimited messages and
 * each sent message gets the current terminator appended. Init makes this object the service's
 * listener. Chunks then go from onMessage into a channel, and a long-running task splits them and
 * passes each message to the listener taken over from the service. Connection events and errors go
 * to that same listener. Most other members delegate to the service, and sends and receives are
 * logged for dumpLog.
 */
package app.mellanor

import app.atomic.AtomicVar
import app.atomic.trimToMax
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.mellanor.record.Payload
import app.uart.UartListener
import app.uart.UartService
import ble.exception.NotAllowedException
import ble.exception.ProtocolFailureException
import ble.exception.gatt.GattDisconnectException
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.util.Version
import kotlinx.coroutines.channels.Channel
import com.soywiz.klock.DateTime

class UARTPacketMiddleware(private val service: UartService) : UartService, UartListener {

    /**
     * This is initialized before the init block runs, so it holds the listener the service had
     * before this middleware replaced it.
     */
    override var listener: UartListener? = service.listener
        set(value) {
            field = value
        }

    /**
     * A capacity of Int.MAX_VALUE makes the channel unbounded, so trySend in onMessage is never
     * refused for lack of room.
     */
    private val messageChannel = Channel<Payload>(Int.MAX_VALUE)
    private fun startReceiveLoop() {
        // On failure the error is reported and a new loop starts with an empty buffer, so
        // reception goes on.
        divideIntoProtocolMessages().onError {
            listener?.onError(it)
            startReceiveLoop()
        }
    }

    var terminator: Byte = 0x0D
        private set

    // Collects incoming chunks and forwards every part that ends with the terminator as one message.
    private fun divideIntoProtocolMessages() = Task<Unit> {
        var buffer = Payload.empty()
        // The loop runs for the middleware's life, so it also serves a later connection. A partial
        // buffer is discarded when a chunk is handled while the service is disconnected.
        while (true) {
            var incoming = messageChannel.receive()
            while (true) {
                // Example with terminator 0x0D and chunk 41 42 0D 43: the index is 2, the buffer
                // gains 41 42, the 0D itself is dropped, and 43 remains.
                val delimIdx = incoming.indexOf(terminator)
                if (delimIdx == -1) break
                buffer.setTerminator(incoming.getTerminator())
                buffer += incoming.slice(0..delimIdx - 1)
                incoming = incoming.slice(delimIdx + 1..incoming.size - 1)
                log("Receive: $buffer")
                // waitForResult holds the loop until the listener returns, so messages arrive one
                // at a time and in order. The finally block empties the buffer even when the
                // listener throws.
                Task<Unit> {
                    try {
                        listener?.onMessage(buffer)
                    } finally {
                        buffer = Payload(ByteArray(0), buffer.getTerminator())
                    }
                }.onError {
                    listener?.onError(it)
                }.waitForResult()
            }
            buffer += incoming
            if (!service.isConnected) buffer = Payload.empty()
        }
    }

    private val logBuffer = AtomicVar<ArrayList<String>>(arrayListOf())

    init {
        service.listener = this
        startReceiveLoop()
    }

    private fun log(s: String) {
        PlatformLogger.info(TAG, s)
        logBuffer.withLockBlocking {
            add("[${DateTime.now()}] $s")
            trimToMax(100)
        }
    }

    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        listener?.onError(throwable)
    }

    override fun onConnected() {
        super.onConnected()
        listener?.onConnected()
    }

    override fun onDisconnected(reason: GattDisconnectException.DisconnectReason) {
        super.onDisconnected(reason)
        listener?.onDisconnected(reason)
        // The terminator goes back to 0x0D after the listener is told, so the next connection
        // splits on the default.
        terminator = 0x0D
    }

    override val isConnected: Boolean
        get() = service.isConnected

    override val isTerminatorWritable: Boolean
        get() = service.isTerminatorWritable

    override val maxActiveRequests: Int
        get() = service.maxActiveRequests

    override val isoSerial: Boolean
        get() = service.isoSerial

    override fun changeTerminator(newTerminator: Byte) = Task<Unit> {
        if (!isTerminatorWritable) throw NotAllowedException("Changing terminator is not allowed since isTerminatorWritable is false.")
        service.changeTerminator(newTerminator).await()
        // The terminator is updated only after the service's change has succeeded, so a failed
        // change leaves it as it was.
        terminator = newTerminator
    }

    override fun closeConnection(reason: GattDisconnectException.DisconnectReason?) = Task<Unit> {
        service.closeConnection(reason).await()
    }

    override fun send(message: Payload, ackRequired: Boolean, cancelSignal: CancelSignal?) = Task<Unit> {
        val msg = message.withTerminator(terminator)
        // The limit is checked after the terminator is appended, so the terminator counts toward
        // the 247 bytes.
        if (msg.size > 247) throw ProtocolFailureException("Maximum Packet size reached. Please only send a maximum of 247 bytes per message including terminator.")
        log("Send: $msg")
        service.send(msg, ackRequired, cancelSignal).await()
    }

    override fun onMessage(message: Payload) {
        super.onMessage(message)
        // Only queues the raw chunk, so splitting happens on the receive loop and not in this
        // callback.
        messageChannel.trySend(message)
    }

    override fun readModuleVersion(): Task<String> = service.readModuleVersion()

    override fun enableNotifications(): Task<Unit> = service.enableNotifications()

    override fun getPayloadSize(): Int = service.getPayloadSize()

    override fun getDevice(): Any = service.getDevice()

    override fun getDeviceName(): String = service.getDeviceName()

    /**
     * This middleware's own entries come first, followed by the wrapped service's log.
     */
    override fun dumpLog() = logBuffer.withLockBlocking { LogFormatter(it) } + "\n+++UARTLOG+++\n" + service.dumpLog() + "\n"

    override fun setVersion(version: Version?) = service.setVersion(version)

    companion object {
        private val TAG = UARTPacketMiddleware::class.simpleName!!
    }
}
