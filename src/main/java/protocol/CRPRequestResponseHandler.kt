package protocol

import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.EventParser
import com.belrivio.core.shared.mellanor.event.TriggerEvent
import com.belrivio.core.shared.util.Version
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.coroutine.bridge.TimeoutException
import app.error.handling.handle
import app.cysazo.number.MessageID
import app.checksum.ResponseException
import ble.exception.ProtocolRequestException
import ble.exception.SimpleException
import definition.ActionCommand
import definition.Command
import app.scanner.core.shared.mellanor.message.ConnectRecord
import app.scanner.core.shared.mellanor.message.MessageParser
import app.mellanor.record.Payload
import app.uart.UartService
import textprotocolapi.MellaNorApi
import kotlinx.coroutines.CompletableDeferred

class CRPRequestResponseHandler(uartService: UartService) : GenericRequestResponseHandler(uartService) {
    // Keeps track of the scanner address, that this connection is connected to
    lateinit var scannerAddress: String

    // Keeps track of the client device address of this transaction
    lateinit var clientAddress: String

    // Keeps the kind of connection (null = pending, true = connected with addresses, false = connected without addresses)
    private var connected: Boolean? = null

    private var lastSequence: MessageID? = null
    /**
     * One slot per sequence number, 0..255.
     */
    private var receivedWindow = BooleanArray(256) { false }
    private var connectSignal = CompletableDeferred<Unit>()

    open val protocol: Version
        get() = MellaNorApi.version

    /**
     *  Returns if the MessageID has been seen already.
     */
    private fun isDuplicate(sequence: MessageID): Boolean {
        lastSequence?.also {
            val divisor = it.number - 32
            // Sequence numbers outside 0..255 are never reported as duplicates.
            if (divisor != 0 && sequence.number in receivedWindow.indices) {
                val index = sequence.number % divisor
                // Worked example: a last sequence of 40 gives divisor 8, so sequence 20 gives
                // index 4 and the stored flag for slot 20 is returned. A last sequence of 32 makes
                // the divisor zero, which the check above skips.
                if(index in 0..32) {
                    return@isDuplicate receivedWindow[sequence.number]
                }
            }
        }
        return false
    }

    /**
     *  Returns if the MessageID is newer than the last seen MessageID
     */
    private fun isNewer(sequence: MessageID): Boolean {
        // The first id is newer than nothing.
        return (lastSequence?.compareTo(sequence) ?: -1) == -1
    }

    private fun updateWindow(sequence: MessageID) {
        if(isNewer(sequence)) {
            lastSequence = sequence

            receivedWindow = receivedWindow.mapIndexed { i, _ ->
                return@mapIndexed i >= sequence.number - 32 && i <= sequence.number
            }.toBooleanArray()
        }
    }

    /// Builds the message for a request, with addresses once connected with addresses.
    override fun <T> createResponse(request: Command<T>): BaseMessage<T> {
        // Requests before the first ConnectEvent throw, because the message format depends on the
        // connection kind.
        return when(connected) {
            true -> {
                AddressedMessage(request, request.action, request.payloadFor(protocol),
                    protocol, scannerAddress, clientAddress, request.timeoutMs)
            }
            false -> {
                BaseMessage(request, action = request.action, payload = request.payloadFor(protocol), protocol, timeoutMs = request.timeoutMs)
            }
            else -> throw SimpleException("We did not get ConnectEvent, yet.")
        }
    }

    /// Reduced by 30 unless connected without addresses.
    override val handlerCode: Int
        get() = super.handlerCode - if(connected == false) { 0 } else { 30 }

    /// Changes the terminator character that the CRP service is using to terminate transactions.
    override fun changeTerminator(bytes: Byte): Task<Boolean> = Task {
        var success = false
        // With the service inactive, nothing is sent and false is returned.
        if(uartService.isTerminatorWritable) {
            try {
                val response: BaseMessage<*> = sendRequest(ActionCommand("ChangeTerminator", Payload(bytes), token), waitForConnect = true).await()
                response.awaitResponse()
                // Switch the UART service terminator.
                uartService.changeTerminator(bytes).await()
                success = true
            } catch (e: ProtocolRequestException) {
                // Request failures are handled here, so the task returns false instead of
                // throwing.
                e.handle()
            }
        }

        return@Task success
    }

    /// Connects to the scanner and waits up to 10 seconds for a ConnectEvent.
    override fun connect(cancelSignal: CancelSignal?): Task<Unit> = Task {
        super.connect(cancelSignal).await()

        // Wait for a Connect Event to arrive
        Task(connectSignal, cancelSignal)
            .cancelAfterMillisWith(10000L, TimeoutException())
            .await()
    }

    override fun sendMessage(message: Payload, onEvent: (Event) -> Unit): Task<Unit> = Task {
        // Build Response Message from the payload
        MessageParser.parse(message, connected)?.also { msg ->
            if(msg.isPlusPrefixed) {
                // Convert payload message to event
                val event = EventParser.parseEvent(this@CRPRequestResponseHandler, msg.primary, msg.scale)
                // An invalid ConnectEvent is still accepted; any other invalid event throws.
                if(!msg.isValid && event.eventName != "ConnectEvent") {
                    throw ResponseException(msg)
                }

                // The first ConnectEvent decides whether addresses are used.
                if (event.eventName == "ConnectEvent" && !connectSignal.isCompleted) {
                    if (msg is ConnectRecord) {
                        // A ConnectRecord must carry both ids, or this throws.
                        scannerAddress = msg.scannerId!!
                        clientAddress = msg.clientId!!
                        connected = true
                    } else {
                        // Connected without addresses.
                        connected = false
                    }
                } else if (!connectSignal.isCompleted) {
                    // Wait until the ConnectEvent has arrived before continuing
                    connectSignal.await()
                }

                // Handle acknowledge message first in case of the current handler is acknowledging events.
                if (uartService.isoSerial && event !is TriggerEvent) {
                    PlatformLogger.info(tag, "Sending ACK for Event")
                    val createAckPayload = {
                        when(connected) {
                            // The ACK uses the addressed form only when connected with addresses.
                            true -> AddressedEventMessage(msg.segment!!, event, protocol, scannerAddress, clientAddress).createPayload()
                            else -> EventMessage(msg.segment!!, event, protocol).createPayload()
                        }
                    }

                    // The ACK is written before the duplicate check, so a repeated event is
                    // acknowledged again but delivered at most once. Write errors go to analytics
                    // with the exception class and message, falling back to empty strings, and are
                    // handled rather than rethrown.
                    uartService.send(createAckPayload(), true, null).onError {
                        val exc = it::class.simpleName ?: ""
                        val msg_out = it.message ?: ""
                        Platform.analytics.trackEvent("ACK_ERROR", mapOf("exception" to exc, "exc_message" to msg_out))
                        it.handle()
                    }
                } else {
                    PlatformLogger.info(tag, "No ACK for Event")
                }

                // Duplicate events are dropped.
                if(!isDuplicate(msg.segment!!)) {
                    updateWindow(msg.segment!!)

                    // Receiving a connect event is enough for establishing connection.
                    if (event.eventName == "ConnectEvent" && !connectSignal.isCompleted) {
                        // Only the first ConnectEvent completes the signal. Consuming it keeps it
                        // from reaching onEvent.
                        connectSignal.complete(Unit)
                        // The connect event is consumed here.
                        event.consume()
                    }

                    // Deliver the event in its own task
                    PlatformLogger.info(tag,"Will send event")
                    // Awaiting delivery keeps events in order, one at a time.
                    Task {
                        if(!event.isConsumed) {
                            PlatformLogger.info(tag,"send event")
                            onEvent(event)
                        }
                    }.await()
                }
            } else if(msg.isBangPrefixed) {
                // Try to find the old request and set the value to the response.
                requestSender.findRequest(msg.segment!!)?.also { request ->
                    when {
                        // Responses with no matching request are ignored above.
                        msg.isValid -> try {
                            val response = request.command.createResponseMessageParser().parseResponse(request, msg.primary)
                            // Complete the request unless it is already completed
                            if (!request.result.isCompleted) {
                                // An already completed result is left as it is.
                                request.result.complete(response)
                            }
                        } catch (e: Throwable) {
                            // Parse and validation errors fail only this request.
                            requestSender.handleFailure(request, e)
                        }
                        else -> requestSender.handleFailure(request, ResponseException(msg))
                    }
                }
            }
        }
    }

    companion object {
        val tag: String = CRPRequestResponseHandler::class.simpleName!!
    }
}
