package com.belrivio.core.shared.mellanor.event

import app.cysazo.number.DeviceId

/** The parts of split scans received so far, by group key, and the newest group key. */
internal object JoinBuffer {
    var first: DeviceId? = null
    val wrappers = mutableMapOf<DeviceId, ExtendedScanEvent.ExtendedScanEventWrapper>()
}
