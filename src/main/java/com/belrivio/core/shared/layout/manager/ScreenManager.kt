/*
 * Coordinates three LayoutManagers, for screens 2, 3 and 4, and acts as their delegate. Only the
 * manager whose screenId equals activeScreen counts as shown while the device is connected, and
 * once its render cycle converges, visit asks the callback to activate that screen. Field values
 * live in one shared infoMap, guarded by lock together with screen switches. Every send writes the
 * map into all managers but awaits only the current one. propagate decides whether pause and
 * resume reach every manager or whether a switch detaches the old manager and attaches the new
 * one.
 */
package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.device.BELRIVIODevice as BelrivioDevice
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.text.TextLayout
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.Event
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ScreenManager(
    private val device: BelrivioDevice,
    callback: LayoutListener? = null,
    layout: BelrivioLayout? = null
) : ElementVisitor {
    val infoMap: MutableMap<String, String> = HashMap()
    var propagate = true
    val lock: Mutex = Mutex()
    private var layout: BelrivioLayout?
    var activeScreen: Int = 2
    /**
     * The setter forwards to all three managers, so init assigns it only after they exist.
     */
    var callback: LayoutListener? = null
        set(value) {
            field = value
            defaultManager.listener = value
            successManager.listener = value
            errorManager.listener = value
        }
    private val defaultManager: LayoutManager
    private val successManager: LayoutManager
    private val errorManager: LayoutManager

    init {
        this.layout = layout
        defaultManager = LayoutManager(device, 2, this)
        defaultManager.delegate = this
        successManager = LayoutManager(device, 3, this)
        successManager.layoutName = "success"
        successManager.delegate = this
        errorManager = LayoutManager(device, 4, this)
        errorManager.layoutName = "error"
        errorManager.delegate = this
        this.callback = callback
    }

    /**
     * Does nothing for a manager that is not the active screen or while the device is
     * disconnected.
     */
    override fun visit(layoutManager: LayoutManager): Task<Unit> {
        return Task {
            if (accepts(layoutManager) && device.isConnected) {
                callback?.setScreenActive(layoutManager.screenId, true, null)?.await()
            }
        }
    }

    override fun accepts(layoutManager: LayoutManager): Boolean {
        return device.isConnected && activeScreen == layoutManager.screenId
    }

    /**
     * Detaches the current manager first, then the others only when propagate is set.
     */
    fun pause() {
        getCurrentManager()?.didDetach()
        if (propagate) {
            for (layoutManager in otherManagers) {
                layoutManager.didDetach()
            }
        }
    }

    fun resume() {
        getCurrentManager()?.didAttach()
        if (propagate) {
            for (layoutManager in otherManagers) {
                layoutManager.didAttach()
            }
        }
    }

    /** Detaches the managers; a new connection starts over with initialize. */
    fun reset() {
        pause()
    }

    /** Attaches the managers to the connected device and sends the current screen. */
    fun initialize(cancel: CancelSignal?): Task<Unit> {
        resume()
        return sendToDeviceAsync(cancel)
    }

    /** The fonts the device reported; the canvases of every screen draw with them. */
    fun setFonts(fonts: Map<String, TextLayout>) {
        listOf(defaultManager, successManager, errorManager).forEach { it.fonts = fonts }
    }

    /**
     * Partial updates follow the protocol version, which each screen's Stroke reads from the
     * device itself, so there is nothing to store here.
     */
    fun setSupportsPartialUpdates(supported: Boolean) {}

    /**
     * merge false empties infoMap before the new entries go in; the update is sent either way.
     */
    fun updateScreenInfo(map: Map<String, String>, merge: Boolean): Task<Unit> =
        setScreenInfoAsync(map, true, clear = !merge)

    fun dispatchEvent(event: Event) {
        getCurrentManager()?.dispatchEvent(event)
        for (layoutManager in otherManagers) {
            layoutManager.dispatchEvent(event)
        }
    }

    // Screen 3 shows the success layout, screen 4 the error layout, any other the default one.
    fun getCurrentManager(): LayoutManager? {
        return when (activeScreen) {
            3 -> successManager
            4 -> errorManager
            else -> defaultManager
        }
    }

    val otherManagers: List<LayoutManager>
        get() {
            return listOf(successManager, errorManager, defaultManager).filter { it != getCurrentManager() }
        }

    /**
     * Only the current manager's update is awaited; the others are started and their outcome is
     * not observed here.
     */
    fun sendToDeviceAsync(cancel: CancelSignal?): Task<Unit> {
        return Task {
            getCurrentManager()?.updateFields(infoMap, cancel)?.await()
            for (layoutManager in otherManagers) {
                layoutManager.updateFields(infoMap, cancel)
            }
        }
    }

    /**
     * Only the default manager receives the layout; screen 2 is then made active and the data
     * sent, and that step is cancelled along with this task. A layout that replaceLayout rejects
     * fails the task before the switch.
     */
    fun setLayout(
        layout: BelrivioLayout,
        infoMap: Map<String, String>,
        clear: Boolean
    ): Task<BelrivioLayout> {
        return Task {
            PlatformLogger.info(tag, "Setting layout $layout")
            lock.withLock {
                applyLayout(layout)
                putInfo(infoMap, clear)
            }

            setScreenActive(2, mapOf(), clear = false)
                .cancelWhen(it)
                .await()

            layout
        }
    }

    fun applyLayout(layout: BelrivioLayout?) {
        this.layout = layout
        defaultManager.replaceLayout(layout)
    }

    fun setScreenActive(screen: Int, screenInfo: Map<String, String>, clear: Boolean): Task<Unit> {
        return Task {
            lock.withLock {
                PlatformLogger.info(tag, "Set screen active $screen with data $screenInfo")

                // With propagate off only one manager is attached at a time, so a switch detaches
                // the old and attaches the new one; with it on all stay attached and only the
                // shown screen changes.
                if (activeScreen != screen) {
                    if (!propagate) getCurrentManager()?.didDetach()
                    this@ScreenManager.activeScreen = screen
                    if (!propagate) getCurrentManager()?.didAttach()
                }

                putInfo(screenInfo, clear)
            }

            sendToDeviceAsync(it.token).await()
        }
    }

    fun setScreenInfoAsync(map: Map<String, String>, triggerUpdate: Boolean = true, clear: Boolean = true): Task<Unit> {
        return Task {
            PlatformLogger.info(tag, "Set Screen info $map, triggering Update: $triggerUpdate")
            lock.withLock {
                putInfo(map, clear)
            }
            if (triggerUpdate) {
                sendToDeviceAsync(it.token).await()
            }
        }
    }

    /**
     * Later keys overwrite earlier values; with clear set and an empty map, infoMap ends up empty.
     */
    private fun putInfo(map: Map<String, String>, clear: Boolean) {
        if (clear) infoMap.clear()
        map.forEach { (k, v) -> infoMap[k] = v }
    }

    companion object {
        val tag: String = ScreenManager::class.simpleName!!
    }
}
