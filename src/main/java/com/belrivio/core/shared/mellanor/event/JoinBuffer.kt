package com.belrivio.core.shared.mellanor.event

import app.cysazo.number.MessageID

/** The parts of split scans received so far, by group key, and the newest group key. */
internal object JoinBuffer {
    var first: MessageID? = null
    val wrappers = mutableMapOf<MessageID, ExtendedScanEvent.ExtendedScanEventWrapper>()
}
