/*
 * Carries one protocol event; EventParser first builds a plain instance with isRaw true, and each
 * registered EventFactory copies its fields into a typed subclass.
 */
package com.belrivio.core.shared.mellanor.event

import ble.exception.ProtocolFailureException
import app.mellanor.record.Payload

open class Event(
    val sender: Any,
    val eventName: String,
    val payload: String?,
    val message: Payload,
    open val timestamp: Double,
    val code: Int? = null,
    val isRaw: Boolean = false
) {
    /**
     * Converted once, so messageText never re-reads message.
     */
    private val text = message.toString()

    val messageText: String
        get() = text

    val isConsumed get() = _consumed
    private var _consumed = false

    fun consume() {
        _consumed = true
    }

    interface EventFactory<out T : Event> {
        val eventName: String

        @Throws(ProtocolFailureException::class)
        fun create(sender: Any, genericEvent: Event): T
    }
}
