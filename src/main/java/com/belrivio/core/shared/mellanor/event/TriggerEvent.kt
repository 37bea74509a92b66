/*
 * Parses a trigger time from the four-byte message of a generic event and offers helpers to
 * compare such times. The companion registers with EventParser when initialized and exposes
 * parseTimestamp, which TripleTriggerEvent also uses; construction throws if the message doesn't
 * parse.
 */
package com.belrivio.core.shared.mellanor.event

import app.cysazo.number.hexByteToInt
import app.cysazo.number.parseFSTPProtocolNumberToInt

class TriggerEvent(sender: Any, private val genericEvent: Event) :
    Event(
        sender,
        genericEvent.eventName,
        genericEvent.payload,
        genericEvent.message,
        genericEvent.timestamp,
        genericEvent.code,
        genericEvent.isRaw
    ) {

    /**
     * Parsed during construction from the whole message, so any message that is not exactly four
     * bytes fails here.
     */
    val triggerTimestamp = parseTimestamp(this.message.toByteArray())

    class TriggerTimestamp(private val seconds: Int, private val milliseconds: Int) {
        // Example: 3 s and 250 ms give 3250.
        fun toMillis(): Int {
            return this.seconds * 1000 + this.milliseconds
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is TriggerEvent.TriggerTimestamp) return false
            if (seconds != other.seconds) return false
            if (milliseconds != other.milliseconds) return false

            return true
        }

        override fun hashCode(): Int {
            var result = seconds
            result = 31 * result + milliseconds
            return result
        }

        override fun toString(): String {
            return "$seconds s, $milliseconds ms"
        }
    }

    companion object FACTORY : Event.EventFactory<TriggerEvent> {

        init {
            EventParser.register(this)
        }

        override val eventName: String
            get() = TriggerEvent::class.simpleName!!

        override fun create(sender: Any, genericEvent: Event): TriggerEvent {
            return TriggerEvent(sender, genericEvent)
        }

        /**
         * Positive when the second timestamp is later, e.g. from 1 s 900 ms to 2 s 100 ms gives
         * 200.
         */
        fun difference(firstTimestamp: TriggerTimestamp, secondTimestamp: TriggerTimestamp): Int {
            return secondTimestamp.toMillis() - firstTimestamp.toMillis()
        }

        /**
         * Byte 0 is read with hexByteToInt as seconds, which must be 0..9, and bytes 1..3 with
         * parseFSTPProtocolNumberToInt as milliseconds, which must be 0..999; a wrong size or an
         * out-of-range value throws a plain Exception.
         */
        fun parseTimestamp(byteArray: ByteArray): TriggerTimestamp {
            if (byteArray.size != 4) {
                throw Exception("Size is not equal to 4, but is ${byteArray.size}")
            }

            val s = byteArray[0].hexByteToInt()

            if (s < 0 || s > 9) {
                throw Exception("Seconds must be between 0 and 9, but is $s")
            }

            val ms = byteArray.sliceArray(1..3).parseFSTPProtocolNumberToInt()

            if (ms < 0 || ms > 999) {
                throw Exception("Milliseconds must be between 0 and 999, but is $ms")
            }

            return TriggerTimestamp(s, ms)
        }
    }
}
