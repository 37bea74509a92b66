/*
 * Sends commands over a UartService and tracks them through a MellaNorScheduler. Subclasses build
 * the message for each command in createResponse, and the scheduler sends it using ids from
 * getNextRequestId.
 */
package protocol

import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.mellanor.MellaNorHandler.ResponseHandler
import app.mellanor.MellaNorScheduler
import app.cysazo.number.MessageID
import com.belrivio.core.shared.util.Version
import definition.Command
import kotlin.math.max
import textprotocolapi.MellaNorApi
import app.uart.UartService

abstract class GenericRequestResponseHandler(
	protected val uartService: UartService
): ResponseHandler {
	private var requestIdCounter = 0
		private set
	
	private val version: Version = MellaNorApi.initialVersion()
	
	val requestSender = MellaNorScheduler(uartService, ::getNextRequestId)
	
	abstract fun <T> createResponse(request: Command<T>): BaseMessage<T>
	
	/**
	 * The counter is incremented before use, so the first id is built from 1.
	 */
	protected open fun getNextRequestId(): MessageID {
		requestIdCounter++
		return MessageID(requestIdCounter, 256, 32)
	}
	
	/**
	 * Never below 200: a payload size of 120 yields 200.
	 */
	override val handlerCode
		get() = max(uartService.getPayloadSize(), 200)
	
	/**
	 * Returns false at once and changes nothing.
	 */
	override fun changeTerminator(terminator: Byte): Task<Boolean> =
		Task { false }
	
	override fun connect(cancelSignal: CancelSignal?): Task<Unit> = Task {
		uartService.enableNotifications().await()
	}
	
	override fun detachFromUartService(cancelSignal: CancelSignal?): Task<Unit> = Task {
	}
	
	override fun <T> sendRequest(
		request: Command<T>,
		waitForConnect: Boolean
	): Task<BaseMessage<T>> = Task {
		val response = createResponse(request)
		// Awaiting the scheduler means the message is returned only after its send task completes.
		requestSender.sendRequest(response, waitForConnect).await()
		response
	}
	
	override fun reportError(e: Throwable) {
		// Passes the error to the scheduler, which cancels every request it is tracking.
		requestSender.cancelAll(e)
	}
}
