package app.uart

import app.coroutine.bridge.CancelSignal
import kotlinx.coroutines.CompletableDeferred

/** One queued send: the bytes, how far they were written, and its completion. */
class PendingWrite(val data: ByteArray, val withResponse: Boolean, val cancelSignal: CancelSignal?) {
    var offset = 0
    val completion = CompletableDeferred<Unit>()
}
