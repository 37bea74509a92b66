/*
 * Keeps one device screen in step with locally built elements: callers add elements tied to a
 * canvas, and sendAllUpdates sends only what differs from the record of what was last sent.
 * Elements whose canvas has been collected are dropped. Survivors are sorted and renumbered, then
 * packed into SetMultipleElementsMessage batches. Slots left over from earlier sends are emptied.
 * The per-slot sent record is filled in before each request and rolled back when it fails, so the
 * next send retries. A mutex serialises whole send passes.
 */
package com.belrivio.core.shared.layout.canvas

import app.atomic.WeakHolder
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import ble.exception.ConfigurationException
import ble.exception.SimpleException
import app.error.handling.handle
import definition.SetMultipleElementsMessage
import definition.SetMultipleElementsMessage.ScreenElement
import com.belrivio.core.shared.layout.manager.LayoutListener
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.util.Version
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Stroke(val id: Int, listener: LayoutListener?) {
    /**
     * value is the wire code; legacy marks the modes that sendAllUpdates still sends when
     * isLegacy() is true, and it skips the rest.
     */
    enum class StrokeMode(val value: Int, val legacy: Boolean) {
        NONE(0, true),
        TEXT(6, false),
        ICON(1, true),
        BATTERY(4, true),
        RECT(7, false),
        LEGACY_TEXT(2, true),
        LEGACY_BIG_TEXT(5, true),
        LEGACY_RECT(3, true);

        fun code() = value

        override fun toString() = super.toString() + " ($value)"
    }

    companion object {
        val TAG = Stroke::class.simpleName!!
        val MIN_VERSION = Version("0.10")

        fun minimumVersion() = MIN_VERSION
    }

    /**
     * Set by requestClear and consumed by the next sendAllUpdates, which sets it again if clearing
     * the device fails.
     */
    private var needsClear = false
    /**
     * Per-slot record of what the device was last given; 64 covers the larger maxElements, and a
     * null slot never matches, so its element always counts as pending.
     */
    private val sent: Array<ScreenElement?> = arrayOfNulls(64)
    private val elements: ArrayList<ScreenElement> = arrayListOf()
    var layout: LayoutListener? = null

    init {
        layout = listener
    }

    // Read on every use: the listener (and with it the protocol version) arrives after construction.
    val maxElements get() = if (isLegacy()) 16 else 64
    /**
     * Held for a whole send pass, so that two passes cannot interleave their writes to sent and
     * needsClear.
     */
    private val lock = Mutex()

    fun clearElements() {
        elements.clear()
    }

    fun removeElement(element: ScreenElement) {
        elements.remove(element)
    }

    fun setListener(listener: LayoutListener?) {
        layout = listener
    }

    fun requestClear() {
        needsClear = true
    }

    // A new layout starts from a cleared device screen.
    fun reset() {
        clearElements()
        requestClear()
    }

    fun close() {
        clearElements()
    }

    val isDirty: Boolean get() = hasPendingUpdates()

    // ScreenElement holds a ByteArray, so data-class equality compares identity; compare contents.
    private fun isSent(index: Int, e: ScreenElement): Boolean {
        val s = sent[index] ?: return false
        return s.elementId == e.elementId && s.type == e.type && s.rect == e.rect && s.value.contentEquals(e.value)
    }

    fun createElement(type: StrokeMode, rect: Rect, value: ByteArray, depth: Int, canvas: Canvas): ScreenElement {
        // elementId here is only the insertion position, since sortedElements renumbers on every
        // pass; the canvas is held weakly, so its elements drop out once it is collected.
        return ScreenElement(id, elements.size, type, rect, value, depth = depth, dataBinding = WeakHolder(canvas)).also {
            elements.add(it)
        }
    }

    fun hasPendingUpdates(): Boolean {
        return pendingElements().isNotEmpty()
    }

    fun isLegacy(): Boolean {
        // Legacy when the listener's protocol version compares below MIN_VERSION; a missing
        // listener, surface or version counts as non-legacy, giving 64 slots.
        return layout?.surface?.deviceVersions?.protocolVersion?.let { pV -> pV.compareTo(MIN_VERSION) == -1 } ?: false
    }

    private fun sortedElements(): List<ScreenElement> {
        // Example: elements at (canvas 2, depth 0), (canvas 1, depth 5) and (canvas 1, depth 3)
        // come out in the order (1,3), (1,5), (2,0) as copies with elementId 0, 1 and 2; the
        // stored elements keep their old ids.
        return elements.filter { it.dataBinding?.referent != null }
                .sortedWith(compareBy({ it.dataBinding?.referent?.id ?: 0 }, { it.depth }))
                .mapIndexed { index, element -> element.copy(elementId = index) }
    }

    private fun pendingElements() =
            sortedElements().take(maxElements).mapIndexed { index, element ->
                if ((!isSent(index, element) && (!isLegacy() || element.type.legacy)) || sent[index]?.elementId != index)
                    element
                else null
            }.filterNotNull()

    private fun sendRequest(w: SetMultipleElementsMessage): Task<Unit> {
        return Task {
            if (isLegacy()) {
                // Elements are sent one at a time
                for (t in w.getElements()) {
                    // Recorded before the call; on failure the slot is reset to a default element,
                    // so it no longer matches and is resent next pass.
                    sent[t.elementId] = t.nullIfEmpty()
                    try {
                        layout?.setElement(t.screenId, t.elementId, t.type, t.rect, t.value, false, null)?.await()
                    } catch (e: Throwable) {
                        sent[t.elementId] = ScreenElement.createDefault(id, t.elementId)
                        throw e
                    }
                }
            } else {
                // Only the slots in this message are rolled back if handleMessage fails.
                val sentIds = mutableListOf<Int>()
                w.getElements().forEach {
                    sent[it.elementId] = it.nullIfEmpty()
                    sentIds.add(it.elementId)
                }
                try {
                    layout?.handleMessage(w)?.await()
                } catch (e: Throwable) {
                    sentIds.forEach { sent[it] = ScreenElement.createDefault(id, it) }
                    throw e
                }
            }
        }
    }

    fun sendAllUpdates(cancelSignal: CancelSignal?): Task<Unit> {
        return Task(cancelSignal) {
            lock.withLock {
                // Checked under the lock, so a pass with no listener fails before touching any
                // state.
                if (layout == null) throw SimpleException("Could not send updates due to missing API.")

                if (needsClear) {
                    needsClear = false
                    PlatformLogger.info(TAG, "Clear Screen")
                    try {
                        layout?.setOverlayActive(id, false, token)?.await()
                        // Emptied only once the device has accepted the clear, so every element is
                        // resent below.
                        sent.fill(null)
                    } catch (e: Throwable) {
                        needsClear = true
                        throw e
                    }
                    PlatformLogger.info(TAG, "Done Clear Screen")
                }

                PlatformLogger.info(TAG, "Sending Elements")
                var w = SetMultipleElementsMessage(token)
                val requests = mutableListOf<Task<Unit>>()

                val sorted = sortedElements().take(maxElements)

                sorted.forEachIndexed { index, e ->
                    releaseToken()
                    if (isSent(index, e) || (isLegacy() && !e.type.legacy)) return@forEachIndexed
                    // A false result means the batch is full: it is flushed, and the element
                    // starts a fresh message.
                    if (w.addElement(e)) return@forEachIndexed

                    requests += sendRequest(w)
                    w = SetMultipleElementsMessage(token)
                    if (!w.addElement(e)) {
                        // An element that will not fit even into an empty message is passed to
                        // handle and left out of this pass.
                        handle(ConfigurationException("Element $e does not fit in any request"))
                    }
                }
                // Clears slots left from earlier passes: if five slots were sent before and three
                // elements remain, slots 3 and 4 get empty elements unless they are already empty.
                for (i in sorted.size until maxElements) {
                    val e = sent[i] ?: continue
                    if (e.isEmpty) continue
                    val empty = ScreenElement.createEmpty(id, i)
                    if (w.addElement(empty)) continue

                    requests += sendRequest(w)
                    w = SetMultipleElementsMessage(token)
                    if (!w.addElement(empty)) {
                        handle(SimpleException("Error adding null element. Should always work"))
                    }
                }
                if (w.getElements().isNotEmpty()) requests += sendRequest(w)
                // Elements whose canvas has been collected are removed only now, after they have
                // already been left out of the batches.
                elements.removeAll { it.dataBinding?.referent == null }
                // Waits for every batch; a failure propagates out of the pass after the failed
                // slots have been rolled back.
                Task.combine(requests).await()
                PlatformLogger.info(TAG, "Finished Send all updates for $this")
            }
        }
    }

    override fun toString(): String {
        return "Screen $id with " +
                "elements: ${elements.joinToString(", ")}" +
                " Sent: ${sent.joinToString(", ")}"
    }
}
