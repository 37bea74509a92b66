/*
 * Turns a generic scan message into barcode data. Unless formatWithoutLength is set, the message
 * starts with a length at positions 0..3 followed by the scan content. With supplements enabled
 * and content longer than 2, the first two positions give a Supplement code and the rest is the
 * data. validate() runs from the init block, so a message whose data length differs from its
 * header throws ProtocolFailureException at construction.
 */
package com.belrivio.core.shared.mellanor.event

import app.scanner.barcode.ScanData
import app.scanner.barcode.Supplement
import ble.exception.ProtocolFailureException
import app.mellanor.record.Payload
import app.mellanor.record.PayloadDecoder
import app.scanner.format.Transport

open class ScanEvent(sender: Any, val genericEvent: Event, private val formatWithoutLength: Boolean = false, val continuousScanEvent: ContinuousScanEvent? = null) : Event(sender, genericEvent.eventName, genericEvent.payload, genericEvent.message, genericEvent.timestamp, genericEvent.code, genericEvent.isRaw) {

    constructor(sender: Any, genericEvent: Event) : this(sender, genericEvent, false)

    /**
     * Registers with EventParser when initialized and reports code 0x00 as not final.
     */
    companion object ScanEventFactory : Event.EventFactory<ScanEvent>, ScanEventInfo {

        override val eventName: String
            get() = ScanEvent::class.simpleName!!

        override val code: Int = 0x00

        override val isFinal: Boolean
            get() = false

        override fun create(sender: Any, genericEvent: Event): ScanEvent {
            return ScanEvent(sender, genericEvent)
        }

        val factory = this

        // Shared by every ScanEvent to decode data in buildBarcode().
        private var defaultDecoder = Payload.defaultDecoder()

        init {
            EventParser.register(factory)
        }
    }

    /**
     * Read by supplement and data on each access, so enabling it after construction changes how
     * the same message splits; validate() has already run with it false.
     */
    private var supplementEnabled = false

    fun setSupplementEnabled(supplementEnabled: Boolean) {
        this.supplementEnabled = supplementEnabled
    }

    fun setOverrideFormat(scanFormat: Transport?) {
    }

    // The format passed to setOverrideFormat is not applied.
    open val barcode: ScanData
        get() = this.buildBarcode()

    protected open val scanPayload: Payload
        get() = if (formatWithoutLength) {
            genericEvent.message
        } else {
            genericEvent.message.slice(4..genericEvent.message.length() - 1)
        }

    val supplement: Supplement?
        get() = if (supplementEnabled && scanPayload.length() > 2) {
            Supplement.fromCode(PayloadDecoder.decodeInt(scanPayload.slice(0..1)))
        } else {
            null
        }

    open val data: Payload
        get() = if (supplementEnabled && scanPayload.length() > 2) {
            scanPayload.slice(2..scanPayload.length() - 1)
        } else {
            scanPayload
        }

    open fun buildBarcode(): ScanData {
        return ScanData(data.decode(defaultDecoder), supplement)
    }

    open fun validate() {
        if (!formatWithoutLength) {
            val lengthInfo = PayloadDecoder.decodeInt(genericEvent.message.slice(0..3))
            if (!formatWithoutLength && data.length() != lengthInfo) throw ProtocolFailureException("Scan not valid ${genericEvent.message}. Wrong length $lengthInfo vs. Barcode Length ${data.length()} of $barcode")
        }
    }

    init {
        validate()
    }
}
