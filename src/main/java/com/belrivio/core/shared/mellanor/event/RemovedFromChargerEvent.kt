/*
 * Re-types a generic event as RemovedFromChargerEvent while keeping its name, payload, message,
 * timestamp, code and raw flag as they are; its companion registers with EventParser when
 * initialized and creates one instance per generic event passed in.
 */
package com.belrivio.core.shared.mellanor.event

class RemovedFromChargerEvent(sender: Any, private val genericEvent: Event) :
    Event(
        sender,
        genericEvent.eventName,
        genericEvent.payload,
        genericEvent.message,
        genericEvent.timestamp,
        genericEvent.code,
        genericEvent.isRaw
    ) {
    companion object RemovedFromChargerEventFactory : Event.EventFactory<RemovedFromChargerEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = RemovedFromChargerEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): RemovedFromChargerEvent {
            return RemovedFromChargerEvent(sender, genericEvent)
        }
    }
}
