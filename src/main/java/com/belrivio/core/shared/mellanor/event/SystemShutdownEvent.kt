/*
 * Re-wraps a generic event as SystemShutdownEvent, passing through its name, payload, message,
 * timestamp, code and raw flag without change; the companion registers with EventParser on
 * initialization and creates an instance for each generic event handed to it.
 */
package com.belrivio.core.shared.mellanor.event

class SystemShutdownEvent(sender: Any, private val genericEvent: Event) :
    Event(
        sender,
        genericEvent.eventName,
        genericEvent.payload,
        genericEvent.message,
        genericEvent.timestamp,
        genericEvent.code,
        genericEvent.isRaw
    ) {
    companion object SystemShutdownEventFactory : Event.EventFactory<SystemShutdownEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = SystemShutdownEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): SystemShutdownEvent {
            return SystemShutdownEvent(sender, genericEvent)
        }
    }
}
