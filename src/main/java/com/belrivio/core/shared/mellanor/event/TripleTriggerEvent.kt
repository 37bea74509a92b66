/*
 * Wraps a generic event like the other trigger events but always names itself TripleTriggerEvent
 * instead of keeping the generic event's name. Its message is parsed with
 * TriggerEvent.parseTimestamp at construction, so a malformed message throws; the companion
 * registers with EventParser on initialization.
 */
package com.belrivio.core.shared.mellanor.event

class TripleTriggerEvent(sender: Any, private val genericEvent: Event) :
    Event(
        sender,
        TripleTriggerEventFactory.eventName,
        genericEvent.payload,
        genericEvent.message,
        genericEvent.timestamp,
        genericEvent.code,
        genericEvent.isRaw
    ) {

    private val triggerTimestamp = TriggerEvent.parseTimestamp(this.message.toByteArray())

    companion object TripleTriggerEventFactory : Event.EventFactory<TripleTriggerEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = TripleTriggerEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): TripleTriggerEvent {
            return TripleTriggerEvent(sender, genericEvent)
        }
    }
}
