/*
 * Wraps a generic event as a LongTriggerEvent, copying its name, payload, message, timestamp, code
 * and raw flag unchanged; the companion registers itself with EventParser on initialization and
 * builds instances from generic events.
 */
package com.belrivio.core.shared.mellanor.event

class LongTriggerEvent(sender: Any, private val genericEvent: Event) :
    Event(
        sender,
        genericEvent.eventName,
        genericEvent.payload,
        genericEvent.message,
        genericEvent.timestamp,
        genericEvent.code,
        genericEvent.isRaw
    ) {
    companion object LongTriggerEventFactory : Event.EventFactory<LongTriggerEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = LongTriggerEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): LongTriggerEvent {
            return LongTriggerEvent(sender, genericEvent)
        }
    }
}
