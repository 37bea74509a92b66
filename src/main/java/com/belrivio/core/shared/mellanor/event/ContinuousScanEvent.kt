/*
 * Gathers scan events under one event carrying the given scan's message and timestamp, no payload
 * and an initially empty list.
 */
package com.belrivio.core.shared.mellanor.event

class ContinuousScanEvent(
    sender: Any,
    private val originalScanEvent: ScanEvent
) : Event(sender, "ContinuousScanEvent", null, originalScanEvent.message, originalScanEvent.timestamp) {

    var scans: MutableList<ScanEvent> = mutableListOf()
        private set

    val allScans: List<ScanEvent>
        get() = scans

}
