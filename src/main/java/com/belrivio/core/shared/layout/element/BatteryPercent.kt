package com.belrivio.core.shared.layout.element

import ble.exception.NotAllowedException
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.mellanor.event.BatterySOCChangedEvent
import com.belrivio.core.shared.mellanor.event.Event

/**
 * Responsible for drawing the battery state of charge as a percentage.
 */
class BatteryPercent : Cell {

    constructor() : super()

    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String)
            : super(attributes, subviews, value)

    /**
     * Shows the layout context's current battery level as a percentage.
     */
    override fun detachFromLayout() {
        // Writes through super because this class's own setter rejects non-empty values. Without a
        // layout context the text reads "null %".
        super.value = "${layoutContext?.batteryLevel} %"
        super.detachFromLayout()
    }

    /**
     * We're not allowed to modify the value here.
     */
    override var value: String
        get() = super.value
        set(value) {
            // Empty values are accepted and discarded. Any other value throws.
            if (value.isNotEmpty()) {
                throw NotAllowedException("You're not allowed to set the value attribute on the batteryPercent element.")
            }
        }

    /**
     * Updates the displayed percentage whenever a battery level event is received.
     */
    override fun dispatchEvent(event: Event) {
        super.dispatchEvent(event)
        if (event is BatterySOCChangedEvent) {
            // Unlike Battery, this updates even while the layout is hidden.
            super.value = "${event.batteryLevel} %"
        }
    }

    companion object {

        init {
            ElementFactory.instance.registerClass(
                BatteryPercent::class.simpleName!!, ::BatteryPercent
            )
        }
    }
}
