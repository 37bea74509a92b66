/*
 * Tests Task, the bridge between coroutines and callback-style work. A body's result or failure
 * reaches await, and cancellation carries its cause both to and from the task's CancelSignal
 * token. Timeouts and Task.all cancel what is left, and single-thread scopes reuse one thread.
 * Most checks await from runBlocking through failureOf.
 */
package app.coroutine.bridge

import ble.exception.SimpleException
import ble.exception.CancellationCause
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TaskTest {
    /**
     * Awaits the task and returns whatever await throws, so tests can check the exact failure
     * object.
     */
    private fun <T> failureOf(task: Task<T>): Throwable = runBlocking {
        try {
            task.await()
            fail("await returned a value")
            throw AssertionError()
        } catch (t: Throwable) {
            t
        }
    }

    @Test
    fun resultAndFailure() = runBlocking {
        assertEquals(42, Task<Int> { 40 + 2 }.await())

        val failure = failureOf(Task<Int> { throw SimpleException("boom") })
        assertEquals("boom", failure.message)
        // The creation stack is appended behind a boundary frame.
        assertTrue(failure.stackTrace.any { it.className == "--- TASK BOUNDARY ---" })
    }

    @Test
    fun cancelKeepsItsCauseAndReachesTheToken() {
        // The long delay keeps the body running, so the cancel below lands before any result.
        val task = Task<Int> { delay(10_000); 1 }
        val cause = SimpleException("stop")
        task.cancelWithCause(cause)

        assertSame(cause, failureOf(task))
        assertTrue(task.isCancelled)
        assertTrue(task.token.isCancelled())

        // A token cancelled from outside cancels the task with the token's cause.
        val signal = CancelSignal()
        // Built on an outside signal, which the task then uses as its token.
        val other = Task<Int>(signal) { delay(10_000); 1 }
        signal.cancel()
        assertTrue(failureOf(other) is CancellationException)
    }

    @Test
    fun promiseCancelledFromOutsideMakesAwaitThrow() {
        val deferred = CompletableDeferred<String>()
        val task = Task(deferred)
        deferred.completeExceptionally(CancellationException("gone"))

        assertEquals("gone", failureOf(task).message)
    }

    @Test
    fun cancelStopsTheRunningBody() {
        val ran = AtomicBoolean(false)
        // The body would set ran after 200 ms; sleeping 600 ms leaves room for that, so false
        // shows the body was stopped at its delay.
        Task<Int> { delay(200); ran.set(true); 1 }.cancel()
        Thread.sleep(600)
        assertFalse(ran.get())
    }

    @Test
    fun singleThreadScopesShareOneThread() = runBlocking {
        val threads = (1..2).map { MainThread.instance.singleThreadScope().async { Thread.currentThread() }.await() }
        assertSame(threads[0], threads[1])
    }

    @Test
    fun cancelAfterTimeout() {
        // The body delays 10 s, so the 50 ms limit cancels first and the failure is a
        // CancellationCause.
        val failure = failureOf(Task<Int> { delay(10_000); 1 }.cancelAfterMillis(50))
        assertTrue(failure is CancellationCause)
    }

    @Test
    fun allJoinsResultsAndAFailingChildCancelsTheOthers() = runBlocking {
        assertEquals(listOf(1, 2), Task.all(listOf(Task<Int> { 1 }, Task<Int> { 2 })).await())

        val slow = Task<Int> { delay(10_000); 1 }
        val bad = Task<Int> { throw SimpleException("x") }
        assertEquals("x", failureOf(Task.all(listOf(slow, bad))).message)
        // The failing child must cancel the slow one; this loop waits for that and fails the test
        // after 5 s.
        withTimeout(5_000) {
            while (!slow.isCancelled) delay(10)
        }
    }
}
