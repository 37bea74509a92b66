/*
 * Reads a touch position from the message text and optionally scales it to screen units.
 */
package com.belrivio.core.shared.mellanor.event

import device.protocol.ScreenInfo

class TouchEvent(sender: Any, private val genericEvent: Event) : Event(sender, genericEvent.eventName, genericEvent.payload, genericEvent.message, genericEvent.timestamp, genericEvent.code, genericEvent.isRaw) {

    /**
     * The first eight characters of messageText are two hexadecimal fields, x then y, e.g. 00A0
     * gives 160; shorter or non-hex text throws during construction.
     */
    private val x: Double = genericEvent.messageText.substring(0, 4).toInt(16).toDouble()
    private val y: Double = genericEvent.messageText.substring(4, 8).toInt(16).toDouble()

    private var calibration: ScreenInfo? = null

    fun setCalibration(screenInfo: ScreenInfo?) {
        this.calibration = screenInfo
    }

    /**
     * With calibration set, x is scaled from 0..maxColumn to 0..width, e.g. x 160, maxColumn 320,
     * width 800 gives 400; without it the raw value is returned.
     */
    val xTouchLocation: Double
        get() = if (this.calibration != null) this.x * 1.0f / (this.calibration!!.maxColumn * 1.0f) * this.calibration!!.width else this.x

    /**
     * Same scaling for y, using maxRow and height.
     */
    val yTouchLocation: Double
        get() = if (this.calibration != null) this.y * 1.0f / (this.calibration!!.maxRow * 1.0f) * this.calibration!!.height else this.y

    companion object TouchEventFactory : Event.EventFactory<TouchEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = TouchEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): TouchEvent {
            return TouchEvent(sender, genericEvent)
        }
    }
}
