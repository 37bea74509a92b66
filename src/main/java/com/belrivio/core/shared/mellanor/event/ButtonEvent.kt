/*
 * Rewraps a raw parsed event as a ButtonEvent with every field copied; because the name is copied,
 * an event parsed from "+0AButton" keeps eventName "Button", not "ButtonEvent".
 */
package com.belrivio.core.shared.mellanor.event

class ButtonEvent(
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

    companion object FACTORY : Event.EventFactory<ButtonEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = ButtonEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): ButtonEvent {
            return ButtonEvent(sender, genericEvent)
        }
    }
}
