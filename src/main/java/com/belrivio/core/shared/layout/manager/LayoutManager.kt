package com.belrivio.core.shared.layout.manager

import app.address.BelrivioDevice
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.Event

class LayoutManager internal constructor(
    private val device: BelrivioDevice,
    val screenId: Int,
    delegate: ElementVisitor?
) : LifecycleListener,
    ViewVisitor {

    private val deviceIdReference: String = device.id

    val resources: MutableMap<String, String> = HashMap()

    private var layout: BelrivioLayout? = null
    private var hasLaidOut: Boolean = false

    private val deviceMetadata = device.metadata()

    /**
     * An explicit style wins; otherwise one is built from themeMode; with neither, style is null.
     */
    private val style: Style? = device.properties().style
        ?: device.properties().themeMode?.let { Style(it) }

    private val factory = LayoutFactory(deviceMetadata, style, resources, this)

    private val eventRegistry = EventRegistry(device)

    private var delegate: ElementVisitor? = delegate
    private var listener: LayoutListener? = null
    var layoutName: String? = null
    private val LOG_TAG: String = LayoutManager::class.java.simpleName
    private var needsFullUpdate: Boolean = false

    fun setDelegate(delegate: ElementVisitor?) {
        this.delegate = delegate
    }

    fun getLayout(): BelrivioLayout? {
        return layout
    }

    val view: View?
        get() = layout?.view

    private val platform: Platform? = device.platform()
    private val family: ViewFamily

    init {

        registerResources(device.resources(), true)

        // A device without a platform fails here, at construction.
        family = platform!!.createViewFamily(
            factory
        )
    }

    open override fun didAttach() {
        eventRegistry.attach()
    }

    open override fun didDetach() {
        eventRegistry.detach()
    }

    open override fun dispatchEvent(event: Event) {
        eventRegistry.dispatchEvent(event)
    }

    internal fun registerResources(resources: Map<String, String>, overwrite: Boolean) {
        fun putResource(entry: Map.Entry<String, String>, overwrite: Boolean) {
            val key = entry.key
            val value = entry.value

            // System resource keys are never stored. Without overwrite, an existing key keeps its
            // value.
            if (!BelrivioDevice.SYSTEM_RESOURCES.contains(key)) {
                if (overwrite || !this.resources.containsKey(key)) {
                    this.resources[key] = value
                }
            }
        }

        resources.forEach { r -> putResource(r, overwrite) }
    }

    fun replaceLayout(layout: BelrivioLayout?) {
        layout ?: return
        // Makes the next repaint send the whole layout pack instead of only requesting a redraw.
        needsFullUpdate = true
        this.layout = layout
        hasLaidOut = false

        replaceView(null)
        replaceView(this.layout!!.view)
    }

    private fun checkUpdateNecessity(): Task<Unit> {
        return Task(null) {
            if (!hasLaidOut && device.isConnected()) {
                PlatformLogger.info(LOG_TAG, "Checking Update necessity...")
                delegate!!.visit(this).await()
            }
        }
    }

    fun replaceView(view: View?) {
        if (this.layout == null) {
            this.layout = BelrivioLayout(view)
            hasLaidOut = false
        } else {
            layout!!.view = view
        }
    }

    fun layout(layout: BelrivioLayout?) {
        this.layout = layout
    }

    fun layout(screen: BelrivioLayout?, resources: Map<String, String>) {
        this.layout = screen
        registerResources(resources, true)
    }

    fun setListener(listener: LayoutListener?) {
        this.listener = listener
    }

    fun updateFields(fields: Map<String, String>, token: CancelSignal?): Task<Unit> {
        return Task(null) {
            // Without a layout nothing is sent, not even a repaint.
            if (layout == null) return@Task

            if (!fields.isEmpty()) {
                PlatformLogger.info(LOG_TAG, "Updating views with fields: $fields")

                // Before the first layout pass, the delegate may activate this screen. Fields
                // become resources only where no value exists yet.
                if (!hasLaidOut) {
                    checkUpdateNecessity().await()
                    registerResources(fields, false)
                }

                family.context().resources().registerInfo(fields)

                layout!!.update(family.context())
            }

            // Incremental updates only once laid out and with fields. Otherwise a repaint is sent,
            // which includes the full layout when needsFullUpdate is set.
            if (hasLaidOut && !fields.isEmpty()) {
                sendUpdatesToDevice(fields, token).await()
            } else {
                sendRepaintToDevice(token).await()
            }
        }
    }

    private fun sendUpdatesToDevice(fields: Map<String, String>, token: CancelSignal?): Task<Unit> {
        return Task(null) {
            PlatformLogger.info(LOG_TAG, "Sending updates to device...")

            token?.checkCancellationW()
            // Get the update pack for the devices view tree.
            val updatePack = layout!!.toUpdatePack(family.context())
            updatePack.setResources(fields)

            // Apply layout update pack.
            device.getClient()?.setLayoutUpdate(updatePack, screenId)?.cancelWhen(token)?.await()
        }
    }

    private fun sendRepaintToDevice(token: CancelSignal?): Task<Unit> {
        return Task(null) {
            // Request device to repaint.
            PlatformLogger.info(LOG_TAG, "Sending full update to device...")
            token?.checkCancellationW()

            if (needsFullUpdate) {
                // Cleared before the send, so a cancelled or failed send is not repeated on the
                // next repaint.
                needsFullUpdate = false
                device.getClient()?.setLayout(layout!!.toLayoutPack(family.context()), deviceIdReference, screenId)
                ?.cancelWhen(token)?.await()
            }

            device.getClient()?.requestScreenUpdate(screenId)?.cancelWhen(token)?.await()
        }
    }

    override fun onViewAdded(view: View?) {
        if (hasLaidOut && device.isConnected()) {
            // The returned task is not awaited.
            delegate!!.visit(this)
        }
    }

    override fun onViewRemoved(view: View?) {
        if (hasLaidOut && device.isConnected()) {
            delegate!!.visit(this)
        }
    }

    override fun onLayout(view: View?) {
        // The view must be non-null. hasLaidOut follows the view's own layout state and may go
        // back to false.
        hasLaidOut = view!!.hasLayout

        if (listener != null && view.hasLayout) {
            listener!!.setScreenActive(screenId, true)
        }
    }
}
