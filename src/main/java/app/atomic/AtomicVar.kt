/*
 * Guards one fixed value with a coroutine Mutex so callers run a block against it one at a time,
 * with the value passed both as receiver and as argument. The blocking entry points wrap the
 * suspend path in runBlocking; lock and withLock forward to withLockBlocking, and lockSuspend
 * forwards to withLockAsync.
 */
package app.atomic

import kotlinx.coroutines.runBlocking
import com.belrivio.core.shared.platform.PlatformLogger
import kotlinx.coroutines.sync.withLock

class AtomicVar<T>(private val value: T, private val tag: String? = null) {
    private val mutexHolder = MutexHolder()

    suspend fun <R> withLockAsync(block: suspend T.(T) -> R): R = try {
        // This is logged before the mutex is acquired, and the finally logs after release, even
        // when block throws.
        LogLock()
        mutexHolder.mutex.withLock {
            block(value, value)
        }
    } finally {
        LogUnlock()
    }

    fun <R> withLockBlocking(block: T.(T) -> R): R = runBlocking {
        try {
            LogLock()
            mutexHolder.mutex.withLock {
                block(value, value)
            }
        } finally {
            LogUnlock()
        }
    }

    fun <R> lock(block: T.(T) -> R): R = withLockBlocking(block)

    fun <R> withLock(block: T.(T) -> R): R = withLockBlocking(block)

    suspend fun <R> lockSuspend(block: suspend T.(T) -> R): R = withLockAsync(block)

    private fun LogLock() {
        if (tag != null)
            PlatformLogger.info("AtomicVar", "Lock ${this.hashCode()}: $tag")
    }

    private fun LogUnlock() {
        if (tag != null)
            PlatformLogger.info("AtomicVar", "UnLock ${this.hashCode()}: $tag")
    }
}
