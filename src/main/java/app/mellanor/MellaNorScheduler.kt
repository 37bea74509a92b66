/*
 * Queues outgoing protocol requests, sends them through UartService and tracks each sent request
 * until it succeeds, times out or fails. sendRequest attaches a fresh SchedulerInfo and enqueues
 * the request into RequestQueue. Its processElement assigns an id, adds the request to the shared
 * pendingRequests list, sends the payload, stamps the send time and starts the periodic timeout
 * check. Timeouts and send errors go to send, which either moves the request and all earlier
 * pending ones back into the queue or fails its task once the retry limit is reached. Success
 * marks the info completed, and removeFinished then trims finished requests from the head of
 * pendingRequests.
 */
package app.mellanor

import app.atomic.AtomicVar
import app.coroutine.bridge.MainThread
import app.coroutine.bridge.Task
import app.coroutine.bridge.TimeoutException
import app.uart.UartService
import ble.exception.ProtocolRequestException
import ble.exception.gatt.GattDisconnectException
import app.error.handling.getStack
import app.error.handling.handle
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import app.cysazo.number.MessageID
import protocol.BaseMessage as CRPProtocolRequest
import com.belrivio.core.shared.util.SingleRunQueue.ElementQueue
import com.belrivio.core.shared.util.SingleRunQueue.QueueElement
import com.belrivio.core.shared.util.SingleRunQueue
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.seconds
import java.util.PriorityQueue
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Scheduler for requests to be sent over UART.
 *
 * Queues incoming requests and takes care of the timeout for every request
 */
class MellaNorScheduler(
    private val uartService: UartService,
    private val nextIdFactory: () -> MessageID) {

    /**
     * Fallback timeout for requests whose config gives none; it also sets how often
     * checkForTimeouts runs.
     */
    private var currentTimeout: TimeSpan = DEFAULT_TIMEOUT
    /**
     * Fallback retry limit, used when request.config.maxRetries is null.
     */
    private var maxRetries: Int = 3

    /**
     * Read once from the UART service at construction and not refreshed later.
     */
    private var maxActiveRequests: Int = uartService.maxActiveRequests

    /**
     * Source of request.order values: each prepared request gets the next, strictly larger number.
     */
    private val idCounter = AtomicLong(0)
    // Currently all requests that have been sent, but not received their response
    private val pendingRequests = AtomicVar<ArrayList<CRPProtocolRequest<Any>>>(ArrayList())
    /**
     * Holds requests that are not yet sent or that were put back for a retry.
     */
    private val requestQueue = RequestQueue()

    private var checkTask: Task<*>? = null

    companion object {
        private val TAG = MellaNorScheduler::class.simpleName!!

        val DEFAULT_TIMEOUT = 2.seconds
    }

    /**
     * Searches only requests already sent and still in pendingRequests, under its lock; it returns
     * null for queued or removed ones.
     */
    fun findRequest(id: MessageID): CRPProtocolRequest<Any>? {
        return pendingRequests.lock { it.find { r -> r.id == id } }
    }

    fun cancelAll(e: Throwable?) {
        // With no cause given, a GattDisconnectException with code -1 and reason UNKNOWN is used
        // for every request.
        val error = e ?: GattDisconnectException(-1, GattDisconnectException.DisconnectReason.UNKNOWN, "Cancelling Requests due to unknown reason.")

        // Cancel or fail all requests waiting to be started
        requestQueue.withQueue { toList() }.forEach {
            // A copy of the queue is taken under its mutex and cancelled outside it. The elements
            // stay in the heap, and processElement skips them later because their deferred is
            // cancelled.
            try {
                it.element.deferred.cancel(error)
            } catch (e1: Throwable) {
                handle(e1)
            }
        }

        // Cancel or fail all requests already started
        pendingRequests.lock { list -> list.filter { !it.task.isCompleted } }.forEach {
            if(it.task.isCompleted == false) {
                try {
                    // Completed tasks stay in the list here; removeFinished drops them from the
                    // head on its next run.
                    it.task.completeExceptionally(error)
                } catch (e1: Throwable) {
                    handle(e1)
                }
            }
        }
    }

    /**
     * Checks only the oldest pending request. While any request is pending, it schedules itself
     * again after a quarter of getCurrentTimeout(), for example every 500 ms with the 2 second
     * default.
     */
    private fun checkForTimeouts(): Task<Unit> {
        return Task {
            checkTask?.cancel()

            // the oldest pending request, if its timeout has passed
            pendingRequests.lockSuspend { list ->
                val first = list.firstOrNull()
                var timedOut: CRPProtocolRequest<Any>? = null
                if (first != null) {
                    // A request is eligible only once it has been sent (timing set), is not
                    // already marked timed out and is not completed.
                    val info = first.info as SchedulerInfo
                    if (!info.isTimedOut() && !info.isCompleted()) {
                        val timing = info.getTiming()
                        // Example: sent at 10:00:00.000 with a 2 second timeout, the request is
                        // marked timed out by the first check after 10:00:02.000.
                        if (timing != null && DateTime.now() - timing > info.getTimeoutSeconds()) {
                            info.setTimedOut(true)
                            timedOut = first
                        }
                    }
                }
                // The lock is released before send is called, because send takes the same lock
                // again.
                timedOut
            }?.let {
                send(it, TimeoutException())
            }

            // The check chain stops once the list is empty; processElement restarts it after the
            // next send.
            pendingRequests.lockSuspend { list -> list.isEmpty() }.let { listIsEmpty ->
                if (!listIsEmpty) Task.sleep((getCurrentTimeout() / 4).millisecondsLong).onSuccess { checkForTimeouts() }
            }
        }
    }

    // Drops finished requests from the head of the list and restarts the timing of the rest if any were dropped
    private fun removeFinished() {
        // Removes the head while its info is marked completed or its task is completed. It stops
        // at the first unfinished head or an empty list.
        pendingRequests.lock { list ->
            var removed = 0
            while (true) {
                val info = list.firstOrNull()?.info as? SchedulerInfo
                if (info == null || !info.isCompleted()) {
                    if (list.firstOrNull()?.task?.isCompleted != true) {
                        if (removed > 0) {
                            // Resets the timers of all remaining requests, so waiting behind a
                            // finished request does not count toward their timeout.
                            list.forEach { (it.info as SchedulerInfo).setTiming(DateTime.now()) }
                        }
                        return@lock
                    }
                }
                list.removeAt(0)
                removed++
            }
        }
    }

    /**
     * Runs from the task's completion handler, which sendRequest registers and which fires only
     * when the task finishes without a cause.
     */
    private fun onRequestSuccess(request: CRPProtocolRequest<Any>) {
        (request.info as? SchedulerInfo)?.setCompleted(true)
        val timing = (request.info as SchedulerInfo).getTiming()
        if (timing != null) {
            // Example: timing at 1000 ms and completion at 1350 ms logs a duration of 350 ms.
            val duration = DateTime.now().unixMillisDouble - timing.unixMillisDouble
            PlatformLogger.info(TAG, "Successful request $request in $duration ms")
        } else {
            // A null timing means processElement never reached the point of stamping the send
            // time.
            handle(IllegalStateException("Successful request that was never sent: $request\n Debug: ${request.debugInfo}"))
        }
        removeFinished()
    }

    fun getMaxActiveRequests(): Int {
        return maxActiveRequests
    }

    fun getNextIdFactory(): () -> MessageID {
        return nextIdFactory
    }

    fun getCurrentTimeout(): TimeSpan {
        return currentTimeout
    }

    fun getUartService(): UartService {
        return uartService
    }

    /**
     * Builds a new SchedulerInfo on each call, so retry count, timing and flags start fresh for
     * every sendRequest.
     */
    private fun <T> prepareRequest(request: CRPProtocolRequest<T>, retry: Boolean) {
        val info = SchedulerInfo()
        // The retry flag is stored in the cancelled field and later passed to UartService.send.
        info.setCancelled(retry)
        info.setMaxRetries(request.config.maxRetries ?: maxRetries)

        info.setTimeoutSeconds(request.config.timeoutSeconds ?: currentTimeout)

        request.info = info

        request.order = idCounter.incrementAndGet()

        if (request.timeout == null) {
            // Only fills request.timeout when the caller left it null; an existing value is kept.
            request.timeout = if (retry) 10 else 1
        }
    }

    /**
     * Handles a timed-out or failed send. It is skipped if the request is already back in the
     * queue. Otherwise the failure is reported and the request is either retried or failed for
     * good.
     */
    fun send(protocolRequest: CRPProtocolRequest<Any>, t: Throwable) {
        // the request is already waiting in the queue again
        if (requestQueue.withQueue { find { it.element.id == protocolRequest.id } != null }) return;

        // report the failed request together with the stack of the exception
        Platform.analytics.trackEvent("REQUEST_RETRY_ERROR", mapOf(
            "payload" to protocolRequest.payload.toString(),
            "request_string" to protocolRequest.toString(),
            "retry_count" to (protocolRequest.info as SchedulerInfo).getRetryCount().toString(),
            "exception" to (t::class.simpleName ?: ""),
            "exc_message" to (t.message ?: ""),
            "exc_stack" to getStack(t).joinToString()
        ))

        // The failure is reported through handle whether or not a retry follows.
        handle(ProtocolRequestException(protocolRequest, t))

        val info = protocolRequest.info as SchedulerInfo

        // Example: with maxRetries 3, retries 1, 2 and 3 are allowed, and the fourth failure fails
        // the task.
        if (info.getRetryCount() < info.getMaxRetries()) {

            PlatformLogger.info(TAG,"Retry failed request: " + protocolRequest.toString())
            info.setRetryCount(info.getRetryCount() + 1)
            // Marks the request so checkForTimeouts skips it until processElement clears the flag
            // on resend.
            info.setTimedOut(true)
            // move the request and all requests sent before it back to the queue
            val before = pendingRequests.lock { list ->
                val sent = list.slice(0..list.indexOf(protocolRequest))
                list.removeAll(sent)
                sent
            }
            requestQueue.enqueueAll(before)
        } else {

            PlatformLogger.info(TAG,"Exception for failed request: " + protocolRequest.toString())
            // Removal matches by id, so any entry with the same id is removed too.
            pendingRequests.lock { list ->
                list.removeAll { it.id == protocolRequest.id }
            }
            if(protocolRequest.task.isCompleted == false) {
                protocolRequest.task.completeExceptionally(ProtocolRequestException(protocolRequest, t))
            }
        }

        // Trims the head in case the removed request was blocking finished ones behind it.
        removeFinished()

    }

    /** Fails only this request, without a retry: its reply came but could not be used. */
    fun handleFailure(request: CRPProtocolRequest<Any>, e: Throwable) {
        // Unlike send, this does not retry, report to analytics or touch the queue.
        pendingRequests.lock { list -> list.remove(request) }
        if (!request.task.isCompleted) request.task.completeExceptionally(ProtocolRequestException(request, e))
        removeFinished()
    }

    /**
     * The request must not already have been enqueued, because it gets a new info and another
     * completion handler. The returned Task completes when processElement returns for this
     * request.
     */
    fun <T> sendRequest(protocolRequest: CRPProtocolRequest<T>, retry: Boolean): Task<Unit?> {
        this.prepareRequest(protocolRequest, retry)

        protocolRequest.task.invokeOnCompletion { e1 ->
            if (e1 == null) onRequestSuccess(protocolRequest as CRPProtocolRequest<Any>)
        }

        return Task(requestQueue.enqueue(protocolRequest as CRPProtocolRequest<Any>))
    }

    /**
     * Per-request scheduling state, stored in request.info. Its fields are read and written both
     * by the scheduler and by the queue's processElement.
     */
    class SchedulerInfo {

        private var cancelled: Boolean = false;
        /**
         * Set when the payload has been handed to UartService; removeFinished resets it for
         * requests still pending.
         */
        private var timing: DateTime? = null;
        private var timedOut : Boolean = false;
        private var maxRetries  = 3;
        private var retryCount = 0;
        private var completed:Boolean = false;
        private var timeoutSeconds: TimeSpan = DEFAULT_TIMEOUT
        fun isCancelled(): Boolean {
            return cancelled
        }

        fun setCancelled(cancelled: Boolean) {
            this.cancelled = cancelled
        }

        fun getTiming(): DateTime? {
            return timing
        }

        fun setTiming(timing: DateTime?) {
            this.timing = timing
        }

        fun isTimedOut(): Boolean {
            return timedOut
        }

        fun setTimedOut(timedOut: Boolean) {
            this.timedOut = timedOut
        }

        fun getMaxRetries(): Int {
            return maxRetries
        }

        fun setMaxRetries(maxRetries: Int) {
            this.maxRetries = maxRetries
        }

        fun getRetryCount(): Int {
            return retryCount
        }

        fun setRetryCount(retryCount: Int) {
            this.retryCount = retryCount
        }

        fun isCompleted(): Boolean {
            return completed
        }

        fun setCompleted(completed: Boolean) {
            this.completed = completed;
        }

        fun getTimeoutSeconds(): TimeSpan {
            return timeoutSeconds
        }

        fun setTimeoutSeconds(timeoutSeconds: TimeSpan) {
            this.timeoutSeconds = timeoutSeconds;
        }
    }


    /**
     * Priority queue that feeds SingleRunQueue. Each element passes through processElement, which
     * sends it and then waits while too many requests are active.
     */
    inner class RequestQueue : SingleRunQueue<CRPProtocolRequest<Any>, Unit>() {

        // highest request first
        private val heap = PriorityQueue<QueueElement<CRPProtocolRequest<Any>, Unit>> { p1, p2 ->
            -1 * p1.element.compareTo(p2.element)
        }

        /**
         * Adapts the heap to ElementQueue; take returns null rather than failing when the heap is
         * empty.
         */
        private var elementQueue: ElementQueue<CRPProtocolRequest<Any>, Unit> = object : ElementQueue<CRPProtocolRequest<Any>, Unit> {
            override fun take(): QueueElement<CRPProtocolRequest<Any>, Unit>? {
                return if (heap.size > 0)
                    heap.poll()
                else null
            }

            override fun add(element: QueueElement<CRPProtocolRequest<Any>, Unit>) {
                heap.add(element)
            }

            override fun isEmpty(): Boolean {
                return heap.size == 0
            }
        }

        /**
         * Element processing runs in the main thread's default scope.
         */
        override val scope: CoroutineScope
            get() = MainThread.INSTANCE.defaultScope()

        override val queue: ElementQueue<CRPProtocolRequest<Any>, Unit>
            get() = elementQueue

        /**
         * Runs the block against the heap inside accessQueueWithMutex, so reads and changes are
         * serialized with the queue's own processing.
         */
        fun <R> withQueue(block: PriorityQueue<QueueElement<CRPProtocolRequest<Any>, Unit>>.() -> R): R {
            return accessQueueWithMutex { block(heap) }
        }

        override suspend fun processElement(request: CRPProtocolRequest<Any>) {
            // Requests cancelled by cancelAll while waiting are dropped here, not removed from the
            // heap earlier.
            if(request.deferred.isCancelled) {
                PlatformLogger.info(TAG,"Done with one Request due to cancel")
                return;

            }
            if(request.id == null) {
                // The id is assigned lazily on first processing, so a resent request keeps its id.
                request.id = getNextIdFactory()()
            }

            if(request.task.isCompleted) {
                PlatformLogger.info(TAG,"Done with one Request due to complete")
                return;
            }

            // The request is added before the payload is awaited, so findRequest can see it during
            // the send.
            pendingRequests.lockSuspend { list -> list.add(request) }

            val payloadTask = request.getPayloadTask()

            // The task may have been completed while the payload was being prepared; in that case
            // it is trimmed instead of sent.
            if(request.task.isCompleted) {
                removeFinished()
                PlatformLogger.info(TAG,"Done with one Request due to complete")
                return
            }

            try {
                // A failure here goes to the retry logic in send, and the request is not timed
                // because timing is never set.
                getUartService().send(payloadTask.await(), (request.info as SchedulerInfo).isCancelled(), request.deferred).await()

            } catch (e : Throwable) {
                if(request.task.isCompleted == false) send(request, e)
                PlatformLogger.info(TAG,"Cancelling because send not successful")
                return
            }

            try {
                (request.info as SchedulerInfo).setTimedOut(false)
                (request.info as SchedulerInfo).setTiming(DateTime.now())
                // Timing starts only after the UART send succeeds, and checkForTimeouts is
                // restarted for every sent request.
                checkForTimeouts()
            } catch (e1 : Throwable) {
                if(request.task.isCompleted == false) send(request, e1)
                PlatformLogger.info(TAG,"Cancelling because send not successful")
                return
            }

            // wait while the maximum number of requests is active
            while (pendingRequests.lockSuspend { list -> list.filter { it.task.isActive }.size >= getMaxActiveRequests() }) {
                // This call does not return until fewer than getMaxActiveRequests() pending
                // requests still have active tasks; it polls every 10 ms.
                delay(10)
            }
            PlatformLogger.info(TAG,"Done with one Request")
        }
    }
}
