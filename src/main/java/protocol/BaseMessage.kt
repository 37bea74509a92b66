package protocol

import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.cysazo.number.MessageID
import app.mellanor.record.Payload
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.TimeSpan
import definition.Command
import device.protocol.ParsedResponse
import kotlinx.coroutines.CompletableDeferred

/**
 * One request on the wire: `?` + id + action + payload. The scheduler gives it its id and order,
 * and the response handler completes [result] with the parsed reply.
 */
open class BaseMessage<T>(
    val command: Command<T>,
    val action: String,
    val payload: Payload,
    val version: Version,
    timeoutMs: Int?,
) : Comparable<BaseMessage<*>> {
    /** The request id; Java sees it as getDeviceId/setDeviceId. */
    @get:JvmName("getDeviceId")
    @set:JvmName("setDeviceId")
    var id: MessageID? = null

    val result = CompletableDeferred<ParsedResponse<T>>()

    val task: CompletableDeferred<ParsedResponse<T>>
        get() = result

    val deferred: CancelSignal
        get() = command.protocolContext

    var info: Any? = null
    var order: Long = 0
    var timeout: Int? = null

    val config = Config(command.retryCount, timeoutMs?.let { TimeSpan(it.toDouble()) })

    class Config(val maxRetries: Int?, val timeoutSeconds: TimeSpan?)

    val debugInfo: String
        get() = command.describe()

    open fun createPayload(): Payload =
        Payload("?" + (id?.id ?: "") + action).append(payload)

    fun getPayloadTask(): Task<Payload> = Task { createPayload() }

    suspend fun awaitResponse(): ParsedResponse<T> = result.await()

    suspend fun awaitPayload(): ParsedResponse<T> = result.await()

    /** The older request (smaller order) ranks higher, so the queue sends in order. */
    override fun compareTo(other: BaseMessage<*>): Int = other.order.compareTo(order)

    override fun toString(): String = "${this::class.simpleName}(id=${id?.id}, action=$action, payload=$payload)"
}
