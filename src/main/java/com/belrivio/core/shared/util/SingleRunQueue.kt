/*
 * Serializes work on queued elements. Callers enqueue and get back a Deferred, and one coroutine
 * launched in scope drains the queue, completing each Deferred with the result of processElement
 * or with its exception. All queue access goes through accessMutex, while processMutex and the
 * queueProcessing flag keep overlapping drains from starting. After a drain ends, elements added
 * in the meantime start another run after a short delay.
 */
package com.belrivio.core.shared.util

import kotlinx.coroutines.runBlocking
import com.belrivio.core.shared.platform.PlatformLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@OptIn(ExperimentalCoroutinesApi::class)
abstract class SingleRunQueue<T, R> {
    protected abstract val queue: ElementQueue<T, R>

    protected abstract suspend fun processElement(element: T): R?

    abstract val scope: CoroutineScope

    private val accessMutex = Mutex()
    private val processMutex = Mutex()

    /**
     * Set before a drain is launched and cleared in that drain's finally block, so further enqueue
     * calls do not launch overlapping drains.
     */
    private var queueProcessing = false

    private fun processQueueIfNeeded() {
        if (!queueProcessing) {
            queueProcessing = true
            scope.launch {
                processMutex.withLock {
                    try {
                        processQueue()
                    } catch (e: Throwable) {
                        PlatformLogger.info(this::class.simpleName!!, "Got error ${e.message} in Queue")
                    } finally {
                        // Cleared before the emptiness check below. An element enqueued after this
                        // point either launches its own run or is seen by that check.
                        queueProcessing = false
                    }
                }

                // Elements added while processing was finishing are picked up by a new run
                if (accessQueueWithMutex { isEmpty() }) return@launch
                delay(10)
                processQueueIfNeeded()
            }
        }
    }

    /**
     * runBlocking holds the calling thread until accessMutex is acquired and block has run on
     * queue, which lets non-suspending code such as enqueue use it.
     */
    fun <S> accessQueueWithMutex(block: ElementQueue<T, R>.() -> S): S {
        val output =
            runBlocking {
                accessMutex.withLock {
                    return@runBlocking block.invoke(queue)
                }
            }
        return output
    }

    fun enqueue(element: T): Deferred<R?> {
        val queueElement = QueueElement<T, R>(element, CompletableDeferred<R?>())
        accessQueueWithMutex {
            add(queueElement)
        }
        processQueueIfNeeded()
        return queueElement.deferred
    }

    fun enqueueAll(redoRequests: Collection<T>): List<Deferred<R?>> {
        val list = redoRequests.map { QueueElement<T, R>(it, CompletableDeferred<R?>()) }
        accessQueueWithMutex {
            list.forEach { add(it) }
        }
        processQueueIfNeeded()
        return list.map { it.deferred }
    }

    interface ElementQueue<T, R> {
        fun take(): QueueElement<T, R>?

        @Suppress("kotlin:S6518")
        fun add(element: QueueElement<T, R>)

        fun isEmpty(): Boolean
    }

    data class QueueElement<T, R>(
        val element: T,
        val deferred: CompletableDeferred<R?>,
    )

    internal suspend fun processQueue() {
        while (true) {
            // The loop ends only when take returns null. A failure in processElement completes
            // just that element's Deferred exceptionally, and the loop goes on.
            val element = accessQueueWithMutex { take() } ?: return
            try {
                val result = processElement(element.element)
                element.deferred.complete(result)
            } catch (e: Throwable) {
                element.deferred.completeExceptionally(e)
            }
        }
    }
}
