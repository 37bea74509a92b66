/*
 * Drives rendering of one device screen. Views report changes through callbacks, which put them
 * into depth-ordered layout and display queues. A single render task drains those queues round by
 * round, draws into per-view canvases over one shared Stroke and sends the collected updates. It
 * stops when both queues are empty, the canvas has nothing dirty and no fresh layout is pending.
 * The delegate decides whether the screen counts as shown and is visited after each converged
 * pass, which may start more rounds. Layouts are swapped under a mutex that detaches the old one
 * first, and rendering runs only while attached.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.LayoutListener as ViewLayoutListener
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.DefaultCanvas
import com.belrivio.core.shared.layout.canvas.Stroke
import com.belrivio.core.shared.layout.text.TextLayout
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.util.Version
import app.atomic.AtomicVar
import com.belrivio.core.shared.device.BELRIVIODevice as Device
import ble.exception.RecoverableException
import ble.exception.CancellationCause
import app.error.handling.isIgnorable
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.MainThread
import app.coroutine.bridge.Task
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.PriorityQueue

// Rendering in two passes: layout and rendering
// Will collect all View with invalidated layout, and after layout is done render all
// views marked as needing display.
class LayoutManager(
    val device: Device,
    val screenId: Int,
    initialDelegate: ElementVisitor?
) {

    /**
     * Receives events, errors and screen activation calls; the setter also hands the value to
     * canvasManager, which is how the canvas layer gets any listener at all.
     */
    var listener: LayoutListener? = null
        set(value) {
            field = value
            canvasManager.setListener(value)
        }

    private val renderCycle = RenderCycleHandler()

    /**
     * Switching to a different delegate detaches the screen first when one was set; the first
     * assignment from init skips that because the field starts null, and assigning the same
     * delegate again does nothing.
     */
    var delegate: ElementVisitor? = null
        set(value) {
            if (field != value) {
                if (field != null) {
                    didDetach()
                }
                field = value
            }
        }

    private var layout: BelrivioLayout? = null
    /**
     * Set only by didAttach and didDetach; while false, updateAsync returns without rendering
     * anything.
     */
    var attached = false
        private set

    var layoutName: String? = null
    private val layoutMutex = Mutex()

    /**
     * Set by attachLayout so converged() reports false and at least one update round runs after a
     * layout is attached, even with empty queues; cleared at the start of each round.
     */
    private var layoutDirty = false

    /**
     * Number of update rounds sent since the last updateFields call began; each launchUpdate adds
     * one.
     */
    private var requestCount = 0

    /** The fonts the device reported; every canvas of this screen draws with them. */
    var fonts: Map<String, TextLayout> = emptyMap()

    /**
     * Built while listener is still null. The listener setter forwards later values to
     * canvasManager, which reads the protocol version through it on every use.
     */
    private val canvasManager = Stroke(
        screenId,
        listener
    )

    /**
     * Handed to every view through prepareView; attach and show requests become layout and display
     * queue entries, and events are handled off the caller in a Task whose failure goes to
     * listener.onError.
     */
    val callbacks: ViewLayoutListener = object : ViewLayoutListener {
        override fun getRect(): Device = this@LayoutManager.device

        override fun isShown(): Boolean = delegateAccepts()

        override fun attachView(v: View) {
            renderCycle.setNeedsLayout(v)
        }

        override fun detachView(v: View) {
            prepareView(v)
        }

        override fun dispatchEvent(event: Event) {
            Task {
                listener?.onEvent(event)
            }.onError { e ->
                listener?.onError(e)
            }
        }

        override fun onError(throwable: Throwable) {
            listener?.onError(throwable)
        }

        override fun showView(v: View) {
            renderCycle.setNeedsDisplay(v)
        }
    }

    companion object {
        private val maxVersion = Version("1.0")
        val logTag = LayoutManager::class.simpleName!!
    }

    init {
        delegate = initialDelegate
    }

    fun getLayout(): BelrivioLayout? = layout

    /**
     * Rejects a layout whose parsed version gives compareTo result 1 against maxVersion before
     * touching anything, so the old layout stays. Under layoutMutex the old layout is detached
     * before the new one is stored; an attached screen then runs the full didAttach path, which
     * also schedules an update, while a detached one is only prepared and marked dirty for a later
     * didAttach. A null layout is accepted and just leaves the screen without one.
     */
    fun replaceLayout(newLayout: BelrivioLayout?) {
        PlatformLogger.info(logTag, "Set new Layout. Current Task: ${renderCycle.currentTask?.hashCode() ?: 0}")
        val version = newLayout?.parsedVersion
        if (version != null && version.compareTo(maxVersion) == 1) {
            throw RecoverableException("Layout not supported. Maximum version: $maxVersion")
        }
        runBlocking {
            layoutMutex.withLock {
                detachLayout()
                layout = newLayout
                if (attached) {
                    didAttach()
                } else {
                    attachLayout()
                }
            }
        }
    }

    fun requestUpdate() {
        renderCycle.scheduleUpdate()
    }

    fun getUpdateTask(): Task<Unit> {
        return renderCycle.updateAsync()
    }

    /**
     * Writes each value into the view whose node name matches the key, skipping keys with no such
     * view, then awaits an update task that either starts a render cycle or joins the running one.
     * Cancellation is checked before each field, so a cancelled signal can leave later fields
     * unset.
     */
    fun updateFields(infoMap: Map<String, String>, cancelSignal: CancelSignal?): Task<Unit> = Task {
        val start = System.currentTimeMillis()
        requestCount = 0
        infoMap.forEach {
            cancelSignal?.rethrowIfCancelled()
            val view: View? = layout?.find { node -> node.name == it.key } as? View
            PlatformLogger.info(logTag, "Set field ${it.key} to ${it.value}")
            view?.value = it.value
        }

        getUpdateTask().await()

        val time = System.currentTimeMillis() - start
        PlatformLogger.info(logTag, "Finished updating fields in ${time}ms $infoMap")
        // When requestCount is 0 the Double division gives Infinity, or NaN when time is also 0.
        Platform.analytics.trackEvent(
            "FINISH_UPDATE_FIELDS",
            mapOf(
                "numberOfFields" to infoMap.size.toString(),
                "requests" to requestCount.toString(),
                "timePerRequest" to (time.toDouble() / requestCount).toString(),
                "time" to time.toString()
            )
        )
    }

    /**
     * Cancels the running cycle, then resets the old layout under renderLock, which serializes it
     * with didAttach; the second cancelRender clears any task or queue entries that appeared while
     * waiting for the lock or during the reset.
     */
    private suspend fun detachLayout() {
        renderCycle.cancelRender()
        PlatformLogger.info(logTag, "Cancelled successful ${renderCycle.currentTask?.hashCode() ?: 0}")

        renderCycle.withRenderingLock {
            PlatformLogger.info(logTag, "Will detach layout ${renderCycle.currentTask?.hashCode() ?: 0}")
            layout?.reset()
            PlatformLogger.info(logTag, "Did detach layout ${renderCycle.currentTask?.hashCode() ?: 0}")
            renderCycle.cancelRender()
        }
    }

    /**
     * attached is set first because updateAsync returns early while it is false, and requestUpdate
     * at the end relies on it. Inside renderLock the layout is prepared and marked dirty, gets the
     * device canvas as frame when known, is told its layout changed, and an update is scheduled.
     */
    fun didAttach() {
        runBlocking {
            attached = true
            PlatformLogger.info(logTag, "Attach layout ${renderCycle.currentTask?.hashCode() ?: 0}")
            renderCycle.cancelRender()

            renderCycle.withRenderingLock {
                PlatformLogger.info(logTag, "In attach rendering lock ${renderCycle.currentTask?.hashCode() ?: 0}")
                attachLayout()
                layout?.detachFromLayout()

                // The frame is replaced only when the device reported its screen; otherwise the
                // previous frame stays.
                device.screenInfo?.canvas?.let { layout?.frame = it }
                layout?.notifyLayoutChanged()
                requestUpdate()
            }
        }
    }

    /**
     * Clearing attached first turns any update requested from now on into a no-op; the layout is
     * then reset and the shared canvas manager closed.
     */
    fun didDetach() {
        runBlocking {
            attached = false
            detachLayout()
            canvasManager.close()
        }
    }

    fun dispatchEvent(event: Event) {
        layout?.dispatchEvent(event)
    }

    /**
     * True only when both queues are empty, the canvas manager has nothing dirty and no newly
     * attached layout still awaits its first round.
     */
    private suspend fun converged(): Boolean {
        return renderCycle.converged() && !layoutDirty
    }

    /**
     * Fills in only what is missing, so an existing canvas keeps the fonts map it was built with;
     * later changes to fonts reach only views prepared afterwards.
     */
    private fun prepareView(view: View) {
        if (view.drawing == null) {
            view.drawing = DefaultCanvas(canvasManager, fonts)
        }
        if (view.layout == null) {
            view.layout = callbacks
        }
    }

    /**
     * Marks the layout dirty and resets the shared canvas so the next cycle redraws from scratch,
     * then drops any queued work belonging to the previous state.
     */
    private fun attachLayout() {
        layoutDirty = true
        canvasManager.reset()
        layout?.let { prepareView(it) }
        renderCycle.cancelRender()
    }

    fun delegateAccepts(): Boolean {
        return delegate?.accepts(this) ?: false
    }

    /**
     * Owns the two work queues and the single render task. Each queue is paired with a HashSet of
     * the same views, so a view is queued at most once, and both are changed only inside the
     * AtomicVar's lock.
     */
    inner class RenderCycleHandler {

        var currentTask: Task<Unit>? = null
            private set

        // Ensure only one layout task running at a time
        private val layoutLock = Mutex()
        // Ensure only one rendering cycle at a time
        private val renderLock = Mutex()

        /**
         * Both queues poll the view with the lowest depth first.
         */
        private val viewComparator = Comparator<View> { first, second -> first.depth.compareTo(second.depth) }
        private val pendingViews = HashSet<View>()
        private val layoutQueue = AtomicVar<PriorityQueue<View>>(
            PriorityQueue(viewComparator)
        )
        private val queuedViews = HashSet<View>()
        private val renderQueue = AtomicVar<PriorityQueue<View>>(
            PriorityQueue(viewComparator)
        )

        private val scope = MainThread.instance.singleThreadScope()

        // Layout all elements and send layout updates to screen until it converged
        private fun renderLayoutAndUpdateTillConverged(): Task<Unit> {
            // Waits 10 ms first, giving enqueue coroutines launched on scope a moment to land. The
            // inner loop sends rounds until converged, then the delegate is visited and may push
            // more changes; the outer loop repeats unless the state is still converged afterwards.
            // A disconnected device ends both loops without an error.
            return Task {
                PlatformLogger.info(logTag, "Task: renderLayoutAndUpdateTillConverged ${it.hashCode()}")
                val start = System.currentTimeMillis()
                delay(10)
                try {
                    PlatformLogger.info(
                        logTag,
                        "Start render cycle for screen $screenId. " +
                            "Device Connected: ${device.isConnected}"
                    )
                    var keepRendering = true
                    // Repeat until the layout is still converged after the delegate was visited
                    while (keepRendering && device.isConnected) {
                        while (!this@LayoutManager.converged() && device.isConnected) {
                            it.cancelSignal.rethrowIfCancelled()
                            PlatformLogger.info(logTag, "Layout not converged. Send changes fields to screen $screenId")
                            // Cleared before the round, so a layout attached during the round sets
                            // it again and forces another one.
                            layoutDirty = false
                            launchUpdate(it.cancelSignal).await()
                        }

                        delegate?.visit(this@LayoutManager)?.await()
                        if (this@LayoutManager.converged()) {
                            keepRendering = false
                        }
                    }
                } catch (e: Throwable) {
                    // Asks for a new cycle before rethrowing; scheduleUpdate starts one only if
                    // currentTask counts as done or cancelled at that moment.
                    scheduleUpdate()
                    PlatformLogger.info(logTag, "Got exception in render cycle")
                    throw e
                } finally {
                    val time = System.currentTimeMillis() - start
                    PlatformLogger.info(logTag, "Finish render cycle for screen $screenId in ${time}ms")
                }
            }
        }

        /**
         * One round: lay out queued views, which marks them for display, renumber canvases, draw
         * the display queue and send everything the canvas manager collected.
         */
        private fun launchUpdate(cancel: CancelSignal?) = Task<Unit> {
            renderLayout(cancel)
            layout?.let { assignViewIndices(it, 0) }
            renderElements(cancel)
            requestCount++
            canvasManager.sendAllUpdates(cancel).await()
        }

        /**
         * Pre-order walk that numbers the drawing of each untagged view and returns the next free
         * number; tagged views get no number but their children are still visited. Example: an
         * untagged root with untagged children A and B gives root 0, A 1, B 2 and returns 3; with
         * A tagged, B gets 1 and 2 is returned.
         */
        fun assignViewIndices(view: View, index: Int): Int {
            var count = index
            if (view.tag == null) {
                prepareView(view)
                view.drawing?.id = count
                count += 1
            }
            for (c in view.children) {
                count = assignViewIndices(c, count)
            }
            return count
        }

        /**
         * Not suspending, so it uses the blocking lock forms; each dropped view is also removed
         * from its mirror set so it can be queued again later.
         */
        fun cancelRender() {
            PlatformLogger.info(logTag, "Cancel current render cycle ${currentTask?.hashCode() ?: 0}")
            currentTask?.cancel(CancellationCause("Interrupted Layout Sending"))

            PlatformLogger.info(logTag, "Cancelled current render cycle task, cleaning up now.. ${currentTask?.hashCode() ?: 0}")

            layoutQueue.withLockBlocking {
                it.forEach { e -> pendingViews.remove(e) }
                it.clear()
            }

            PlatformLogger.info(logTag, "Cleaned up LayoutPriorityQueue. ${currentTask?.hashCode() ?: 0}")

            renderQueue.withLockBlocking {
                it.forEach { e -> queuedViews.remove(e) }
                it.clear()
            }

            PlatformLogger.info(logTag, "Cleaned up RenderingPriorityQueue. ${currentTask?.hashCode() ?: 0}")
        }

        suspend fun converged(): Boolean {
            if (layoutQueue.withLockAsync { it.size } != 0) {
                return false
            }
            return renderQueue.withLockAsync { it.size } == 0 &&
                !canvasManager.isDirty
        }

        /**
         * Removing the view from pendingViews when it is polled lets it be queued again while it
         * is being laid out.
         */
        suspend fun getLayoutPriorityQueueElement() = layoutQueue.withLockAsync {
            if (it.size > 0) {
                val e = it.poll()
                pendingViews.remove(e)
                e
            } else {
                null
            }
        }

        suspend fun getRenderPriorityQueueElement() = renderQueue.withLockAsync {
            if (it.size > 0) {
                val e = it.poll()
                queuedViews.remove(e)
                e
            } else {
                null
            }
        }

        /**
         * Drains the display queue until it is empty or cancelled. Views missing from the current
         * layout, hidden views, and views with no parent that are not the root are dropped
         * undrawn. A failing draw is reported through callbacks and the canvas is still closed, so
         * one view's error does not stop the rest.
         */
        suspend fun renderElements(cancel: CancelSignal?) {
            PlatformLogger.info(logTag, "Start render elements")
            while (!(cancel != null && cancel.isCancelled)) {
                val element = getRenderPriorityQueueElement()
                if (element == null) {
                    PlatformLogger.info(logTag, "Finish render elements")
                    return
                }

                if (layout?.find { it == element } is LayoutNode) {
                    if (!element.isHiddenInHierarchy && (element.parent != null || element == layout)) {
                        prepareView(element)
                        element.drawing?.open()
                        element.drawing?.clear()
                        try {
                            element.drawAsync().await()
                        } catch (e: Throwable) {
                            callbacks.onError(e)
                        }
                        element.drawing?.close()
                    }
                }
            }
            PlatformLogger.info(logTag, "Finish render elements")
        }

        /**
         * Drains the layout queue; each view that is still in the current layout, visible and
         * attached is prepared, notified and marked for display. setNeedsDisplay enqueues through
         * a coroutine on scope, so the view may reach the display queue only in time for a later
         * round. On cancellation the loop stops after the current view and the rest stay queued.
         */
        suspend fun renderLayout(cancel: CancelSignal?) {
            val start = System.currentTimeMillis()
            PlatformLogger.info(logTag, "Start layout")
            if (cancel == null || !cancel.isCancelled) {
                // Layout all views which are 'invalidateLayout'
                var view: View? = getLayoutPriorityQueueElement()
                while (view != null) {
                    val input: View = view
                    val layoutNode = this@LayoutManager.layout?.find { it == input }
                    if (layoutNode != null) {
                        PlatformLogger.info(logTag, "Layout view ${view.describe()}")
                        if (!input.isHiddenInHierarchy && (input.parent != null || view == layout)) {
                            prepareView(view)
                            try {
                                view.notifyReady()
                            } catch (e: Throwable) {
                                callbacks.onError(e)
                            }
                            setNeedsDisplay(input)
                        }
                    }

                    if (cancel != null && cancel.isCancelled) {
                        break
                    }
                    view = getLayoutPriorityQueueElement()
                }
            }
            PlatformLogger.info(logTag, "Finish render layout ${System.currentTimeMillis() - start}ms")
        }

        suspend fun <T> withRenderingLock(block: suspend () -> T): T {
            return renderLock.withLock {
                PlatformLogger.info(logTag, "In rendering lock ${renderCycle.currentTask?.hashCode() ?: 0}")
                block()
            }
        }

        /**
         * A duplicate request does not add the view again but still calls scheduleUpdate, which
         * returns at once while a cycle is running.
         */
        fun setNeedsDisplay(view: View) {
            scope.launch {
                renderQueue.withLockAsync {
                    if (!queuedViews.contains(view)) {
                        queuedViews.add(view)
                        it.add(view)
                    }
                    scheduleUpdate()
                }
            }
        }

        fun setNeedsLayout(view: View) {
            scope.launch {
                layoutQueue.withLockAsync {
                    if (!pendingViews.contains(view)) {
                        pendingViews.add(view)
                        it.add(view)
                    }
                    scheduleUpdate()
                }
            }
        }

        /**
         * Quick check without layoutLock; updateAsync repeats it under the lock. Errors of the
         * started update go to the listener unless isIgnorable is true for them.
         */
        fun scheduleUpdate() {
            val task = currentTask
            if (task != null && !(task.isDone || task.isCancelled)) return
            updateAsync().onComplete {
                try {
                    it.getOrThrow()
                } catch (e: Throwable) {
                    if (!e.isIgnorable()) {
                        listener?.onError(e)
                    }
                }
            }
        }

        /**
         * Callers that find a cycle running await that same task instead of starting another, and
         * the await happens outside layoutLock so other callers can check meanwhile. Returns at
         * once while detached.
         */
        fun updateAsync() = Task<Unit> {
            PlatformLogger.info(logTag, "setNeedsUpdateAsync Task: ${it.hashCode()}")
            if (!attached) {
                PlatformLogger.info(logTag, "No sending due to Screen not attached for LayoutManager. (Delegate set: ${delegate != null})")
                return@Task
            }
            var started = false
            layoutLock.withLock {
                if (currentTask == null || (currentTask!!.isDone || currentTask!!.isCancelled)) {
                    // Launch a new task to send screen updates
                    started = true
                    PlatformLogger.info(logTag, "Start update task for LayoutManager on screen $screenId")
                    currentTask = renderLayoutAndUpdateTillConverged()
                } else {
                    PlatformLogger.info(logTag, "Task already running for LayoutManager on screen $screenId")
                }
            }
            // currentTask is read again here, so a caller may end up awaiting a newer cycle than
            // the one it checked.
            currentTask?.await()
            if (started) PlatformLogger.info(logTag, "Finished update task for LayoutManager on screen $screenId")
        }
    }
}
