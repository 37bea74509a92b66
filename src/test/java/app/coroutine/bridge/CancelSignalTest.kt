/*
 * Checks that CancelSignal cancels once: the first cause is kept and later cancels are ignored.
 * Each live callback hears it once, a late callback hears it at once, and rethrowIfCancelled
 * throws that same cause.
 */
package app.coroutine.bridge

import ble.exception.SimpleException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.fail
import org.junit.Test

class CancelSignalTest {
    @Test
    fun firstCauseWinsAndListenersAreToldOnce() {
        val signal = CancelSignal()
        val seen = mutableListOf<Throwable>()
        val removed = mutableListOf<Throwable>()
        signal.addCallback { seen.add(it) }
        // Closing the handle that addCallback returns unregisters that callback, so removed stays
        // empty when the signal fires.
        signal.addCallback { removed.add(it) }.close()

        val first = SimpleException("first")
        signal.cancel(first)
        signal.cancel(SimpleException("second"))
        assertEquals(listOf<Throwable>(first), seen)
        assertEquals(emptyList<Throwable>(), removed)

        // A late listener hears the stored cause at once.
        val late = mutableListOf<Throwable>()
        signal.addCallback { late.add(it) }
        assertEquals(listOf<Throwable>(first), late)

        try {
            signal.rethrowIfCancelled()
            fail("not rethrown")
        } catch (t: Throwable) {
            assertSame(first, t)
        }
    }
}
