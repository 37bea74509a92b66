/*
 * Turns an incoming message into a typed Event. A regex built from the registered factory names
 * splits the text into "+", a one- or two-digit hex code, the event name and the rest; a raw Event
 * is built from those parts, then the factory whose name matches rewraps it. Factories register
 * themselves when their companions load, and this class's initializer loads all listed ones, so
 * they exist before the first parse.
 */
package com.belrivio.core.shared.mellanor.event

import ble.exception.ProtocolFailureException
import ble.exception.ProtocolMessageException
import app.cysazo.number.parseFSTPProtocolNumberToInt as parseHexToInt
import app.mellanor.record.Payload

internal class EventParser {
    companion object {
        /**
         * Must stay above the init block: the references there call register, which adds to this
         * set.
         */
        private val registeredFactories = hashSetOf<Event.EventFactory<*>>()

        // Referencing each companion loads it, which registers its factory.
        init {
            TouchEvent
            ConnectEvent
            ScanEvent
            ChargingEvent
            SystemShutdownEvent
            BatterySOCChangedEvent
            ExtendedScanEvent
            RequestShutdown
            AbortShutdown
            RemovedFromChargerEvent
            ButtonEvent
            TriggerEvent
            DoubleTriggerEvent
            TripleTriggerEvent
            LongTriggerEvent
        }

        private fun createEvent(eventName: String, sender: Any, genericEvent: Event): Event {
            // Accepts the name as matched or with "Event" appended, so "Button" finds the factory
            // named "ButtonEvent".
            val factory = registeredFactories.find {
                it.eventName == eventName || it.eventName == "${eventName}Event"
            } ?: throw ProtocolFailureException("Event \"$eventName\" was not found. Is it registered?")
            return factory.create(sender, genericEvent)
        }

        private fun getEventNames(): List<String> {
            val list = mutableListOf<String>()
            list.addAll(registeredFactories.map { it.eventName })
            // Full names are listed before shortened ones so the alternation prefers them:
            // "+0AButtonEvent" matches "ButtonEvent" rather than "Button" with "Event" left in the
            // body.
            list.addAll(registeredFactories.map { it.eventName.replace("Event", "") })
            return list
        }

        private fun buildPattern(): Regex {
            // Rebuilt on every parse, so factories registered later are matched too.
            return "^\\+([0-9a-fA-F]{1,2})(${getEventNames().joinToString("|")})([\\s\\S]*?)$".toRegex()
        }

        private fun refineEvent(sender: Any, event: Event) = event

        @Throws(ProtocolMessageException::class)
        fun parse(sender: Any, eventMessage: Payload, timestamp: Double): Event {
            val result = buildPattern().find(eventMessage.toString())
                ?: throw ProtocolMessageException("Old message format", eventMessage)
            val name = result.groups[2] ?: throw ProtocolMessageException("Unknown Event Format", eventMessage)
            // Skips '+', the one or two code characters and the name: "+0AScan" gives 7.
            val posStart = name.range.last + 1
            val eventName = name.value
            val eventPayload = name.value
            // The raw event takes the matched name as eventName, a null payload, the text after
            // the name as its message, and a code parsed from the hex digits of group 1.
            return createEvent(
                eventName, sender,
                Event(
                    sender,
                    eventPayload,
                    null,
                    eventMessage.subPayload(posStart until eventMessage.length),
                    timestamp,
                    result.groups[1]!!.value.parseHexToInt(),
                    true,
                )
            )
        }

        @Throws(ProtocolMessageException::class)
        fun parseEvent(sender: Any, eventMessage: Payload, timestamp: Double): Event {
            return refineEvent(sender, parse(sender, eventMessage, timestamp))
        }

        fun register(eventFactory: Event.EventFactory<*>) {
            if (!registeredFactories.contains(eventFactory)) {
                registeredFactories.add(eventFactory)
            }
        }
    }
}
