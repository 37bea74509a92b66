/*
 * Turns the raw event that EventParser matched as Connect or ConnectEvent into a ConnectEvent,
 * copying every field except sender, which comes from the create argument; EventParser passes the
 * same sender to both.
 */
package com.belrivio.core.shared.mellanor.event

class ConnectEvent(
    sender: Any,
    private val genericEvent: Event
) : Event(
    sender,
    genericEvent.eventName,
    genericEvent.payload,
    genericEvent.message,
    genericEvent.timestamp,
    genericEvent.code,
    genericEvent.isRaw
) {

    companion object FACTORY : Event.EventFactory<ConnectEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = ConnectEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): ConnectEvent =
            ConnectEvent(sender, genericEvent)
    }
}
