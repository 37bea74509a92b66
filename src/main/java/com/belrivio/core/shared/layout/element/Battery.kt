package com.belrivio.core.shared.layout.element

import app.atomic.AtomicReferences
import app.coroutine.bridge.Task
import ble.exception.NotAllowedException
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.mellanor.event.BatterySOCChangedEvent
import com.belrivio.core.shared.mellanor.event.Event

/**
 * Responsible for drawing a battery icon and filling it correctly.
 */
class Battery : View {

    constructor() : super()

    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String)
            : super(attributes, subviews, value)

    /**
     * Updates whenever the battery level event is received and dispatch a redraw if needed.
     */
    override fun dispatchEvent(event: Event) {
        super.dispatchEvent(event)
        // Events that arrive while the layout is hidden are ignored, so lastSoc is not updated for
        // them.
        if (event is BatterySOCChangedEvent && layout?.isShown == true) {
            // Only redraw when the level differs from the last one seen
            val changed = lastSoc.value != event.batteryLevel
            lastSoc.compareAndSet(lastSoc.value, event.batteryLevel)
            if (changed) {
                redraw()
            }
        }
    }

    /**
     * We're not allowed to modify the value here.
     */
    override var value: String
        get() = super.value
        set(value) {
            // Empty values are accepted and discarded. Any other value throws.
            if (value.isNotEmpty()) {
                throw NotAllowedException("You're not allowed to set the value attribute on the battery element.")
            }
        }

    /**
     * Without an explicit origin, the icon sits at the right edge with room left for the tip. A
     * width of 200 gives 200 - 7 - 20 = 173. This is null when there is no screen info.
     */
    override var originX: Double?
        get() = super.originX
            ?: layoutContext?.screenInfo?.let { it.width - tipSize.toPx().amount - width.toPx().amount }
        set(value) {
            super.originX = value
        }

    override var originY: Double?
        get() = super.originY ?: tipSize.numericValue
        set(value) {
            super.originY = value
        }

    override val defaultSize: ViewSize
        get() = ViewSize(width, height)

    override fun createDrawJob(): Task<Unit> = Task {
        drawing!!.drawBattery(this@Battery.calculateAlignedFrame(defaultSize, frame))
    }

    companion object {

        private val width: Size = pixels(20.0)

        private val height: Size = pixels(18.0)

        val tipSize: Size = pixels(7.0)

        /**
         * Lives in the companion, so every Battery instance shares one last-seen level. Starting
         * at null makes the first event always count as a change.
         */
        private val lastSoc = AtomicReferences.newAtomicReference<Int?>(null)

        init {
            ElementFactory.instance.registerClass(Battery::class.simpleName!!, ::Battery)
        }
    }
}
