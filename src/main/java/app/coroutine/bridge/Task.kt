/*
 * Wraps a coroutine result, either one Deferred or the promises of several child tasks, and adds
 * cancellation through a CancelSignal, timed cancellation and completion callbacks. Each
 * constructor first sets either promise or the child list, then calls start(). start() either
 * records a cancellation that already happened or subscribes to the token, so that cancelling the
 * token cancels the task. Waiters go through waitForResult(), which under a mutex awaits once,
 * stores result or failure, marks the task finished and stops pending timers. await(),
 * getOrThrow() and the callbacks then read those stored fields, while cancelWithCause() records a
 * failure, cancels the promise or the children and signals the token last.
 */
package app.coroutine.bridge

import ble.exception.SimpleException
import app.error.handling.StackMerger
import app.error.handling.StackTraceFactory
import ble.exception.CancellationCause
import java.io.Closeable
import app.platform.time.millisToSeconds
import app.platform.time.secondsToMillis
import com.soywiz.klock.TimeSpan
import kotlin.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A wrapper around coroutines with cancellation, chaining, and timing utilities.
 */

class Task<T> {
    // Combines several tasks; done once all of their promises have completed.
    private constructor(list: List<Task<*>?>) {
        token = CancelSignal()
        promise = null
        children = list.toTypedArray()

        // Only non-null children that have their own promise contribute here. An empty or all-null
        // list gives an empty list, which isDone treats as complete at once, because all() on an
        // empty list is true.
        promises = list.filter { task ->
            task?.promise != null
        }.map {
            it!!.promise!!
        }.toList()
        // Must come after promises is assigned, since start() throws when both promise and
        // promises are null.
        start()

        // A failing child cancels the others. This task is already done when the callback runs,
        // so the children are cancelled directly. Registered after start(), so a child it cancels
        // cannot turn this task's failure into a plain cancellation.
        onError { exception ->
            list.forEach { task -> task?.cancelWithCause(exception) }
        }
    }

    constructor(
        token: CancelSignal? = null,
        block: suspend Task<T>.(Task<T>) -> T
    ) {
        this.token = token ?: CancelSignal()
        val promiseDeferred = CompletableDeferred<T>()

        // Passing parentJob makes it the coroutine's parent in place of the scope's job. A
        // throwing body or a cancel of parentJob therefore stays within this task, and the outcome
        // reaches waiters only through promiseDeferred.
        scope.launch(parentJob) {
            try {
                val result = block(this@Task, this@Task)
                promiseDeferred.complete(result)
            } catch (throwable: Throwable) {
                // The task's creation stack is appended to the thrown exception behind a boundary
                // marker, so the trace shows where the task was built as well as where it failed.
                StackMerger.mergeStacks(throwable, trace, "--- TASK BOUNDARY ---")
                promiseDeferred.completeExceptionally(throwable)
            }
        }
        promise = promiseDeferred
        start()
    }

    /**
     * Wraps a Deferred that already exists. Cancelling this task cancels that Deferred as well.
     */
    constructor(
        promise: Deferred<T>,
        token: CancelSignal? = null,
    ) {
        this.token = token ?: CancelSignal()
        this.promise = promise
        start()
    }

    private fun hasPromiseList(): Boolean {
        return promises != null
    }

    private fun start() {
        if (promise == null && promises == null) {
            throw SimpleException("Promise not Set. Please set promise before resetting CancellationToken")
        }
        // Example: wrapping a Deferred that is already cancelled. failure takes its exception, the
        // token is cancelled with it, and no subscription is made.
        if (isCancelled) {
            val cause = promise?.getCompletionExceptionOrNull() ?: CancellationException("Cancelled")
            failure = cause
            token.cancel(cause)
        } else {
            // Closing any earlier subscription keeps at most one callback from this task on the
            // token.
            subscription?.close()
            subscription = token.addCallback {
                cancelWithCause(it)
            }
        }
    }

    private var children: Array<Task<*>?>? = null
    private var promises: List<Deferred<*>>? = null

    /**
     * Set only by cancelWithCause; finished is set once, in waitForResult.
     */
    private var cancelled = false
    private var finished = false
    private var result: T? = null
    private var failure: Throwable? = null
    private var subscription: Closeable? = null
    private val scope = MainThread.instance.defaultScope()
    /**
     * Kept apart from scope so that waitForResult can cancel every timer from cancelAfter without
     * stopping callbacks launched on scope.
     */
    private val cancelScope = MainThread.instance.defaultScope()

    /**
     * Captured at construction; onComplete uses it to decide whether callbacks are posted to the
     * main thread.
     */
    private val tracing = MainThread.instance.isMainThread()
    private val parentJob = SupervisorJob()
    private val lock = Mutex()

    private val trace: Array<Any?> = StackTraceFactory.instance.currentStack()

    private val promise: Deferred<T>?
    @get:JvmName("token")
    val token: CancelSignal
    val cancellationToken: CancelSignal get() = token
    val cancelSignal: CancelSignal get() = token
    val signal: CancelSignal get() = token

    /**
     * After a cancel, failure holds the cause passed to cancelWithCause, not the wrapping
     * CancellationException, so that cause is what gets thrown here.
     */
    suspend fun await(): T {
        waitForResult()
        val result = result
        if (failure != null) {
            throw failure!!
        } else {
            @Suppress("UNCHECKED_CAST")
            return result as T
        }
    }

    fun cancel() {
        cancelWithCause(CancellationException("Cancelled"))
    }

    fun cancel(cause: Throwable) = cancelWithCause(cause)

    fun cancelWithCause(cause: Throwable) {
        // Repeat cancels do nothing. This also ends the recursion when token.cancel below fires
        // this task's own subscription, which calls back into this method.
        if (isDone || isCancelled) return
        cancelled = true
        // failure keeps the original cause, while the promise and the running body are cancelled
        // with a CancellationException that wraps a non-cancellation cause.
        failure = cause

        val exception = if (cause is CancellationException) {
            cause
        } else {
            CancellationException("Cancelled", cause)
        }
        StackMerger.mergeStacks(exception, trace, "--- TASK BOUNDARY ---")

        // Children receive the raw cause and each wraps it on its own.
        if (hasPromiseList()) {
            children!!.forEach { task ->
                task?.cancelWithCause(cause)
            }
        } else {
            promise!!.cancel(exception)
            parentJob.cancel(exception)
        }

        // The token is signalled last, so its listeners already see cancelled set and failure
        // recorded.
        token.cancel(cause)
    }

    fun cancelAfterMillis(timeout: Long): Task<T> {
        return cancelAfterMillisWith(timeout, CancellationCause("Cancelled"))
    }

    /**
     * Example: a Duration of 2.5 s becomes 2500 ms, is converted to seconds for cancelAfter, and
     * the task then fails with TimeoutException.
     */
    fun timeout(duration: Duration): Task<T> = cancelAfterMillisWith(duration.inWholeMilliseconds, TimeoutException())

    fun cancelAfterMillisWith(timeout: Long, throwable: Throwable): Task<T> {
        return cancelAfter(millisToSeconds(timeout), throwable)
    }

    fun cancelAfter(seconds: Double, throwable: Throwable): Task<T> {
        // The timer lives in cancelScope, which is cancelled once waitForResult finishes. If a
        // timer does fire after completion, the isDone guard in cancelWithCause makes it a no-op.
        cancelScope.launch {
            kotlinx.coroutines.delay(secondsToMillis(seconds))
            cancelWithCause(throwable)
        }
        return this
    }

    fun cancelAfterSeconds(seconds: Double): Task<T> {
        return cancelAfter(seconds, CancellationCause("Cancelled"))
    }

    fun cancelAfterSeconds(span: TimeSpan): Task<T> = cancelAfterSeconds(span.seconds)

    fun disconnectOn(foreignSignal: CancelSignal?): Task<T> = cancelOn(foreignSignal)

    fun cancelWith(task: Task<*>?): Task<T> = cancelWhen(task)

    fun cancelOn(foreignSignal: CancelSignal?): Task<T> {
        // A null signal registers nothing. The callback is closed when this task completes, so the
        // foreign signal stops cancelling it after that.
        val closeable = foreignSignal?.addCallback {
            cancelWithCause(it)
        }
        onComplete {
            closeable?.close()
        }
        return this
    }

    fun cancelWhen(task: Task<*>?): Task<T> {
        val closeable = task?.token?.addCallback {
            cancelWithCause(it)
        }
        onComplete {
            closeable?.close()
        }
        return this
    }

    @Suppress("UNCHECKED_CAST")
    private suspend fun combinedAwait(): T {
        return if (hasPromiseList()) {
            // For a combined task, T is a List of the child results in the order of promises.
            // awaitAll throws as soon as any child fails.
            promises!!.awaitAll() as T
        } else {
            promise!!.await()
        }
    }

    fun getToken(): CancelSignal {
        return token
    }

    val isCancelled: Boolean get() {
        if (cancelled) return true

        if (!hasPromiseList()) {
            val promise = promise!!
            // A single promise counts as cancelled only if it completed with a
            // CancellationException. One that failed with another exception is not counted here.
            if (promise.isCancelled && promise.isCompleted && promise.getCompletionExceptionOrNull() is CancellationException) {
                return true
            }
        }

        // A combined task reports cancelled if any child does, and that check applies to nested
        // children as well.
        if (hasPromiseList()) {
            children!!.forEach { task ->
                if (task != null && task.isCancelled) {
                    return true
                }
            }
            return false
        }

        return false
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun getOrThrow(): T {
        // isDone includes the cancelled case, so after a cancel this goes on to throw failure.
        if (!isDone) {
            throw SimpleException("You cannot call result if Task did not finish yet. Please use await or onComplete.")
        }
        // The promise may be complete before any waiter has copied its value into result.
        if (!finished && failure == null && promise != null) return promise.getCompleted()

        if (failure != null) {
            throw failure!!
        } else {
            @Suppress("UNCHECKED_CAST")
            return result as T
        }
    }

    @get:JvmName("orThrowValue")
    val orThrow: T get() = getOrThrow()

    fun getScope(): CoroutineScope {
        return scope
    }

    val isCompleted: Boolean get() = isDone

    val isDone: Boolean get() {
        // The cancelled flag and finished are checked before the promise state. An empty promises
        // list counts as done.
        if (isCancelled) return true
        if (finished) return true
        if (hasPromiseList()) {
            return promises!!.all {
                it.isCompleted
            }
        } else {
            return promise!!.isCompleted
        }
    }

    fun onComplete(completeCallback: (Task<T>) -> Unit): Task<T> {
        scope.launch {
            // Every callback waits through waitForResult. Only the first waiter awaits the
            // promise; the others read the stored result and failure.
            waitForResult()

            // Callbacks on a task created on the main thread are posted back there. Otherwise they
            // run on the scope's coroutine.
            if (tracing) {
                MainThread.instance.post {
                    completeCallback(this@Task)
                }
            } else {
                completeCallback(this@Task)
            }
        }
        return this
    }

    fun onError(errorCallback: (Throwable) -> Unit): Task<T> {
        scope.launch {
            waitForResult()
            val failure = failure
            if (failure != null) {
                errorCallback(failure)
            }
        }
        return this
    }

    fun onSuccess(doneCallback: (T) -> Unit): Task<T> {
        scope.launch {
            waitForResult()

            if (failure == null) {
                @Suppress("UNCHECKED_CAST")
                doneCallback(this@Task.result as T)
            }
        }
        return this
    }

    fun then(doneCallback: (T) -> Unit): Task<T> = onSuccess(doneCallback)

    fun catch(errorCallback: (Throwable) -> Unit): Task<T> = onError(errorCallback)

    suspend fun join() = waitForResult()

    suspend fun awaitBlocking() = waitForResult()

    fun releaseToken() {
        // Throws when the token is cancelled, so a running body can stop at this point.
        token.rethrowIfCancelled()
    }

    suspend fun waitForResult() {
        // The mutex lets one waiter at a time through. The first one awaits, and later ones find
        // finished set.
        lock.withLock {
            try {
                if (!isCancelled && !finished) {
                    // May throw the CancellationException that cancelWithCause passed to the
                    // promise.
                    result = combinedAwait()
                } else if (!finished && failure == null) {
                    // Cancelled from outside (the promise or a child): await() must throw too.
                    failure = promise?.getCompletionExceptionOrNull() ?: CancellationException("Cancelled")
                }
            } catch (throwable: Throwable) {
                // Keeps a cause already set by cancelWithCause instead of the wrapped exception
                // thrown from await.
                if (failure == null) {
                    failure = throwable
                }
            } finally {
                // Once complete, token cancellations no longer reach this task.
                subscription?.close()
                if (!finished) {
                    finished = true

                    // Runs once and drops all pending cancelAfter timers.
                    cancelScope.cancel(CancellationException("Got result"))
                }
            }
        }
    }

    companion object {
        val factory: Companion get() = this

        fun interval(
            millis: Long,
            callback: suspend Task<*>.() -> Unit
        ): Task<Unit> {
            // Example with millis 1000: wait 1 s, run callback, then repeat. The first callback
            // therefore runs only after the first delay.
            return Task {

                while (true) {
                    if (getToken().isCancelled()) {
                        break
                    }
                    releaseToken()
                    // cancelWhen ties the sleep to this interval task's token. Cancelling the
                    // interval cancels the pending sleep, its await throws, and the loop ends.
                    sleep(millis).cancelWhen(this).await()
                    callback()
                }
            }
        }

        fun intervalSeconds(
            seconds: Double,
            callback: suspend Task<*>.() -> Unit
        ): Task<Unit> {
            return interval(secondsToMillis(seconds), callback)
        }

        fun sleep(millis: Long): Task<Unit> {
            return Task<Unit> {
                releaseToken()
                // The delay runs as its own job, so the token callback below can cancel just that
                // job.
                val job = getScope().launch {
                    kotlinx.coroutines.delay(millis)
                }
                val handler = getToken().addCallback {
                    job.cancel()
                }
                try {
                    job.join()
                } finally {
                    // Closed on every path, so the token keeps no callback to a finished job.
                    handler.close()
                }
            }
        }

        fun sleepSeconds(seconds: Double): Task<Unit> {
            return sleep(secondsToMillis(seconds))
        }

        fun sleepMillis(millis: Long): Task<Unit> = sleep(millis)

        fun delay(millis: Long): Task<Unit> = sleep(millis)

        fun delay(duration: Duration): Task<Unit> = sleep(duration.inWholeMilliseconds)

        fun delay(span: TimeSpan): Task<Unit> = sleep(span.millisecondsLong)

        fun wait(duration: Duration): Task<Unit> = delay(duration)

        fun repeat(delay: TimeSpan, callback: suspend Task<*>.(Task<*>) -> Unit): Task<Unit> =
            interval(delay.millisecondsLong) { callback(this, this) }

        fun combine(tasks: Collection<Task<*>>): Task<List<*>> = all(tasks)

        fun all(tasks: Collection<Task<*>>): Task<List<*>> {
            // This resolves to the private list constructor. The result list follows the order of
            // the tasks that have a promise.
            return Task(tasks.toList())
        }
    }
}
