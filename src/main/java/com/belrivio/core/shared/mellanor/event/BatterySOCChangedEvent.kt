/*
 * Rewraps a raw parsed event as a battery level change, reading the level from the message body
 * that follows the event name and rejecting out-of-range values during construction, so create
 * throws instead of returning an event.
 */
package com.belrivio.core.shared.mellanor.event

import ble.exception.ProtocolFailureException
import app.cysazo.number.parseFSTPProtocolNumberToInt

class BatterySOCChangedEvent @Throws(ProtocolFailureException::class) constructor(
    sender: Any,
    private val genericEvent: Event
) : Event(
    sender,
    genericEvent.eventName,
    genericEvent.payload,
    genericEvent.message,
    genericEvent.timestamp,
    genericEvent.code,
    genericEvent.isRaw,
) {
    val batteryLevel: Int = genericEvent.message.bytes.parseFSTPProtocolNumberToInt()

    init {
        // Only 0 to 100 inclusive pass: 100 is kept, while 101 or -1 throws.
        if (batteryLevel < 0 || batteryLevel > 100) {
            throw ProtocolFailureException("Wrong battery level from scanner.")
        }
    }

    companion object FACTORY : Event.EventFactory<BatterySOCChangedEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = BatterySOCChangedEvent::class.simpleName!!

        @Throws(ProtocolFailureException::class)
        override fun create(sender: Any, genericEvent: Event): BatterySOCChangedEvent =
            BatterySOCChangedEvent(sender, genericEvent)
    }
}
