/*
 * A kind of scan event: its code, sent by SetScanEventTypeCommand, and a final flag.
 */
package com.belrivio.core.shared.mellanor.event

interface ScanEventInfo {
    val code: Int

    val isFinal: Boolean
}
