/*
 * View that draws a single charging icon, picked from the layout context's charging flag each time
 * it draws. Its value cannot be set: a non-empty string throws and an empty one is ignored.
 * ChargingEvent and RemovedFromChargerEvent trigger a redraw, but only while the owning layout is
 * shown. The origin falls back to fixed constants when unset, and the companion object registers
 * the class with ElementFactory.
 */
package com.belrivio.core.shared.layout.element

import app.coroutine.bridge.Task
import ble.exception.NotAllowedException
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.mellanor.event.ChargingEvent
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.RemovedFromChargerEvent

class Charging : View {

    /* TODO Recheck key value for Elements with fixed Key Value */
    constructor() : super()

    constructor(attributes : Map<String, String>, subviews: Iterable<LayoutNode>, value : String)
    : super(attributes, subviews, value)

    override var value: String
        get() = super.value
        set(value) {
            // An empty string passes without being stored, so super.value is never changed through
            // this setter.
            if (value.isNotEmpty()) {
                throw NotAllowedException("You're not allowed to set the value attribute on the ChargingIcon element.")
            }
        }

    override fun dispatchEvent(event: Event) {
        super.dispatchEvent(event)
        // The base dispatch runs first; a null layout or one that is not shown skips the redraw.
        if(event is ChargingEvent || event is RemovedFromChargerEvent) {
            layout?.let { /* layout shown */ if (it.isShown()) { notifyDrawingChanged() } }
        }
    }

    override var originX : Double?
        get() = super.originX ?: defaultWidth.pixelValue!!
        set(value) {
            super.originX = value
        }
    override var originY : Double?
        get() = super.originY ?: defaultHeight.pixelValue!!
        set(value) {
            super.originY = value
        }



    companion object {
        private val minWidth = pixels(12.0)
        private val minHeight = pixels(22.0)

        private val defaultWidth = pixels(173.0)
        private val defaultHeight = pixels(20.0)


        init {
            ElementFactory.instance.registerClass(Charging::class.simpleName!!, ::Charging)
        }
    }

    protected override fun createDrawJob(): Task<Unit> {
       return Task {
           // Icon code 9 is drawn while charging, otherwise the empty icon code.
           val iconType : Int = if (layoutContext?.let {
                   it.isCharging
            } == true) 9 else Icon.IconKind.EMPTY.code

           // The icon is placed in a frame aligned for the 12 × 22 px size from defaultSize.
           drawing!!.drawIcon(calculateAlignedFrame(defaultSize), iconType)
       }
    }

    /**
     * The min constants are used here, not the default ones, which only feed the origin fallbacks.
     */
    override val defaultSize: ViewSize
        get() = ViewSize(minWidth, minHeight)
}
