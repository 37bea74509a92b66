/*
 * Rewraps a raw parsed event as an AbortShutdown with all fields copied unchanged; the companion
 * registers itself with EventParser when loaded, and EventParser picks it when the parsed name is
 * AbortShutdown.
 */
package com.belrivio.core.shared.mellanor.event

class AbortShutdown(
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

    companion object FACTORY : Event.EventFactory<AbortShutdown> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = AbortShutdown::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): AbortShutdown =
            AbortShutdown(sender, genericEvent)
    }
}
