/*
 * Rewraps a raw parsed event as a ChargingEvent without changing any field; loading the companion
 * registers the factory with EventParser, whose own initializer loads it before the first parse.
 */
package com.belrivio.core.shared.mellanor.event

class ChargingEvent(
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

    companion object FACTORY : Event.EventFactory<ChargingEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = ChargingEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): ChargingEvent =
            ChargingEvent(sender, genericEvent)
    }
}
