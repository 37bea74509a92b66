/*
 * Wraps a generic event as RequestShutdown, carrying over its name, payload, message, timestamp,
 * code and raw flag unchanged; the companion registers itself with EventParser when initialized
 * and builds instances from generic events.
 */
package com.belrivio.core.shared.mellanor.event

class RequestShutdown(sender: Any, private val genericEvent: Event) :
    Event(
        sender,
        genericEvent.eventName,
        genericEvent.payload,
        genericEvent.message,
        genericEvent.timestamp,
        genericEvent.code,
        genericEvent.isRaw
    ) {
    companion object RequestShutdownFactory : Event.EventFactory<RequestShutdown> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = RequestShutdown::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): RequestShutdown {
            return RequestShutdown(sender, genericEvent)
        }
    }
}
