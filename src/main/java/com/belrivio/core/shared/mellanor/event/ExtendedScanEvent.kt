/*
 * Reassembles a scan that arrives split over several messages. Each part reads a group key, a part
 * count and a sequence number from its message header. The part with sequence 0 opens an
 * ExtendedScanEventWrapper in the shared JoinBuffer, and later parts add themselves to it under
 * their sequence number. When the wrapper holds as many parts as the count, the completing part
 * exposes the trailers of every part, joined in sequence order, as its scan payload.
 */
package com.belrivio.core.shared.mellanor.event

import ble.exception.ProtocolFailureException
import app.cysazo.number.MessageID
import app.mellanor.record.Payload
import app.mellanor.record.PayloadDecoder

class ExtendedScanEvent(sender: Any, genericEvent: Event, continuousScanEvent: ContinuousScanEvent? = null) :
    ScanEvent(sender, genericEvent, false, continuousScanEvent) {

    /**
     * Registers itself with EventParser when the companion is initialized and builds
     * ExtendedScanEvent instances; it reports code 0x01 as final, while AlternateScanFormat
     * reports code 0x02 as not final.
     */
    companion object ExtendedScanEventFactory : Event.EventFactory<ScanEvent>, ScanEventInfo {

        init {
            EventParser.register(this)
        }

        val alternateFormat = AlternateScanFormat

        override val eventName: String
            get() = ExtendedScanEvent::class.simpleName!!

        override val code: Int
            get() = 0x01

        override val isFinal: Boolean
            get() = true

        override fun create(sender: Any, genericEvent: Event): ScanEvent {
            return ExtendedScanEvent(sender, genericEvent)
        }

        object AlternateScanFormat : ScanEventInfo {

            /**
             * Returns the same singleton, so callers get AlternateScanFormat typed as
             * ScanEventInfo.
             */
            fun format(): ScanEventInfo {
                return AlternateScanFormat
            }

            override val code: Int
                get() = 0x02

            override val isFinal: Boolean
                get() = false
        }
    }

    /**
     * Holds the parts of one group keyed by sequence number, starting with the first part at key
     * 0; flagged is set once the completing part has been kept.
     */
    class ExtendedScanEventWrapper(private val overallPackages: Int, private val firstEvent: ExtendedScanEvent) {

        var flagged = false

        val events = mutableMapOf(0 to firstEvent)

        /**
         * A duplicate sequence number replaces an entry instead of adding one, so the group
         * completes only when that many distinct sequence numbers have arrived.
         */
        val isComplete: Boolean
            get() = events.size == overallPackages

        fun combinePayloads(): Payload {
            // Sorting the keys puts trailers in sequence order whatever the arrival order, e.g.
            // parts stored as 0, 2, 1 are appended as 0, 1, 2; the !! holds because each key comes
            // from the map itself.
            return (events.keys.sorted().fold(Payload.empty()) { partial: Payload, seq: Int ->
                partial.append(events[seq]!!.trailer.toByteArray())
            })
        }

        /**
         * Equality and hash use only the part count and the first event, so the collected parts
         * and the flag don't affect them.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ExtendedScanEvent.ExtendedScanEventWrapper) return false
            if (overallPackages != other.overallPackages) return false
            if (firstEvent != other.firstEvent) return false
            return true
        }

        override fun hashCode(): Int {
            var result = overallPackages
            result = 31 * result + firstEvent.hashCode()
            return result
        }

        override fun toString(): String {
            return "ExtendedScanEventWrapper(overallPackages=$overallPackages, firstEvent=$firstEvent)"
        }
    }

    /**
     * Header layout read by this class: positions 0..1 group key, 2..5 part count, 6..9 sequence
     * number, 10..11 trailer length, 12 onward the trailer.
     */
    private val groupKey: MessageID =
        MessageID(PayloadDecoder.decodeInt(genericEvent.message.slice(0..1)), 256, 32)

    private val overallPackages: Int = PayloadDecoder.decodeInt(genericEvent.message.slice(2..5))

    /**
     * The sequence number is read only if a group with this key is already open and the key is not
     * above JoinBuffer.first; otherwise the part counts as sequence 0 and opens a new group.
     */
    private val sequenceNumber: Int =
        (if (JoinBuffer.first != null && JoinBuffer.wrappers.containsKey(groupKey) && groupKey <= JoinBuffer.first!!) {
            PayloadDecoder.decodeInt(genericEvent.message.slice(6..9))
        } else {
            0
        })

    val isFirst: Boolean
        get() = sequenceNumber == 0

    /**
     * Later parts report the first part's timestamp, falling back to their own if the group is no
     * longer in JoinBuffer.
     */
    override val timestamp: Double
        get() = if (!isFirst) {
            JoinBuffer.wrappers[groupKey]?.events?.get(0)?.timestamp ?: super.timestamp
        } else {
            super.timestamp
        }

    /**
     * Until the group is complete this is empty, so data and barcode of such a part decode an
     * empty payload.
     */
    override val scanPayload: Payload
        get() = if (JoinBuffer.wrappers[groupKey]?.isComplete == true) {
            JoinBuffer.wrappers[groupKey]!!.combinePayloads()
        } else {
            Payload.empty()
        }

    /**
     * Runs from ScanEvent's init before this class's fields are set, so the check reads
     * genericEvent only through getters; it compares this part's own trailer, not the joined
     * payload.
     */
    override fun validate() {
        val lengthInfo = PayloadDecoder.decodeInt(genericEvent.message.slice(10..11))
        if (trailer.length() != lengthInfo) throw ProtocolFailureException("Scan not valid ${genericEvent.message}. Wrong length $lengthInfo vs. Barcode Length ${data.length()} of $barcode")
    }

    val isComplete: Boolean
        get() {
            return JoinBuffer.wrappers[groupKey]?.isComplete == true
        }

    val isFlagged: Boolean
        get() {
            return JoinBuffer.wrappers[groupKey]?.flagged == true
        }

    // Collects the parts of a split scan; only the part that completes the group stays unconsumed.
    init {
        if (isFirst) {
            JoinBuffer.wrappers[groupKey] = ExtendedScanEventWrapper(overallPackages, this)
            val latest = JoinBuffer.first
            // JoinBuffer.first moves to this key unless its current value compares as exactly 1
            // against it.
            if (latest == null || latest.compareTo(groupKey) != 1) {
                JoinBuffer.first = groupKey
            }
        } else {
            JoinBuffer.wrappers[groupKey]?.events?.put(sequenceNumber, this)
        }

        // Must follow the registration above, since isComplete looks the group up in JoinBuffer.
        if (isComplete && !isFlagged) {
            JoinBuffer.wrappers[groupKey]?.flagged = true
        } else {
            consume()
        }
    }

    /**
     * A getter rather than a stored value, so it works during validate() in the superclass init.
     */
    protected val trailer: Payload
        get() = genericEvent.message.slice(12..genericEvent.message.length() - 1)
}
