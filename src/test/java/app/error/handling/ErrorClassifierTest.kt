package app.error.handling

import app.coroutine.bridge.TimeoutException
import ble.exception.SimpleException
import ble.exception.CancellationCause
import ble.exception.gatt.GattDisconnectException
import java.util.concurrent.CancellationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ErrorClassifierTest {
    @After
    fun removeHook() = ErrorClassifier.INSTANCE.setHook(null)

    // The extension, not an ErrorInfo member, as callers holding a Throwable reach it.
    private fun ignorable(t: Throwable) = t.isIgnorable()

    @Test
    fun ignorableRules() {
        assertTrue(ignorable(CancellationException("c")))
        // Subclasses count too, such as kotlinx's job cancellation.
        assertTrue(ignorable(object : CancellationException("job") {}))
        assertTrue(ignorable(TimeoutException()))
        assertTrue(ignorable(CancellationCause("w")))
        assertTrue(ignorable(GattDisconnectException(8, GattDisconnectException.DisconnectReason.DEVICE_INITIATED, "gone")))
        assertFalse(ignorable(SimpleException("s")))
        assertFalse(ignorable(IllegalStateException("i")))

        // A hook answers first; null defers to the rules above.
        ErrorClassifier.INSTANCE.setHook(object : ErrorHook {
            override fun userMessage(throwable: Throwable): String? = null
            override fun isIgnorable(throwable: Throwable): Boolean? = if (throwable is SimpleException) true else null
        })
        assertTrue(ignorable(SimpleException("s")))
        assertFalse(ignorable(IllegalStateException("i")))
    }

    @Test
    fun userMessageRules() {
        assertEquals("plain text", IllegalStateException("plain text").userMessage)
        assertEquals("Unknown exception IllegalStateException", IllegalStateException("").userMessage)
        // An ErrorInfo without its own user message has none to present.
        assertEquals("s", SimpleException("s").userMessage)
        assertFalse(SimpleException("s").isUserPresentable)

        // A hook answers first and alone decides what is presentable.
        ErrorClassifier.INSTANCE.setHook(object : ErrorHook {
            override fun userMessage(throwable: Throwable): String? = if (throwable is IllegalStateException) "hooked" else null
        })
        assertEquals("hooked", IllegalStateException("plain text").userMessage)
        assertTrue(IllegalStateException("plain text").isUserPresentable)
        assertEquals("s", SimpleException("s").userMessage)
        assertFalse(SimpleException("s").isUserPresentable)
    }
}
