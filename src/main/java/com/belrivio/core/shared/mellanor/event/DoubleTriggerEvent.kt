/*
 * Rewraps a raw parsed event as a double trigger; unlike the other wrappers it sets eventName from
 * its factory, so both "DoubleTrigger" and "DoubleTriggerEvent" yield "DoubleTriggerEvent".
 */
package com.belrivio.core.shared.mellanor.event

class DoubleTriggerEvent(
    sender: Any,
    private val genericEvent: Event
): Event(
    sender,
    FACTORY.eventName,
    genericEvent.payload,
    genericEvent.message,
    genericEvent.timestamp,
    genericEvent.code,
    genericEvent.isRaw
) {
    /**
     * Parsed during construction, so anything this call throws surfaces from create.
     */
    private val triggerType: TriggerEvent.TriggerTimestamp = TriggerEvent.FACTORY.parseTimestamp(
        message.bytes
    )

    companion object FACTORY : Event.EventFactory<DoubleTriggerEvent> {
        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = DoubleTriggerEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): DoubleTriggerEvent =
            DoubleTriggerEvent(sender, genericEvent)
    }
}
