/*
 * Shows the barcode of the latest scan event in a cell and can put back the earlier value after a
 * set number of seconds. An outside write to value records that value as the one to restore and
 * cancels any pending restore. Internal writes from a scan set skipNextUpdate first, so the
 * restore value and the timer survive them. dispatchEvent stores the event, formats the barcode,
 * writes it and starts the timer. setApplyRule and reset replay the stored or context event
 * through the same path.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.ScanEvent
import com.belrivio.core.shared.util.toBytes
import app.coroutine.bridge.Task
import com.soywiz.klock.DateTime

class ScanResult : Cell {
    constructor() : super()
    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String) : super(attributes, subviews, value) {
        // Reads the flag as a boolean. A missing attribute gives false, so the rule starts off.
        setApplyRule(attributes["applyRule"]?.toBoolean() ?: false)
        // A missing or empty attribute leaves this null, and then no restore timer is ever
        // started.
        this.timeToShowBarcode = attributes["timeToShowBarcode"]?.toInt()
        this.value = value
    }

    /**
     * Only changes through setApplyRule, which reformats the shown barcode when it flips.
     */
    private var applyRule = false
    /**
     * Holds the value last written from outside. The timer puts it back, or "" if it is null.
     */
    private var lastValue: String? = null
    private var lastEvent: ScanEvent? = null
    /**
     * One-shot flag. The value setter always clears it after the next write.
     */
    private var skipNextUpdate = false
    /**
     * Stays null unless a scan started the timer. An outside write sets it to null, which stops a
     * pending restore from firing.
     */
    private var scanTime: DateTime? = null
    private var resetJob: Task<*>? = null
    /**
     * The barcode this cell last wrote. The timer compares value against it to tell whether
     * anything else has replaced the barcode since.
     */
    private var processedBarcode: String? = null
    private var timeToShowBarcode: Int? = null

    companion object {
        private val TAG: String = ScanResult::class.simpleName!!

        // Glyphs that are stripped from the barcode before it is shown
        private val ICON_GLYPHS = hashMapOf(
            '\ue013'.toString() to "",
            '\ue015'.toString() to "",
            '\ue140'.toString() to "",
            '\ue141'.toString() to "",
            '\ue142'.toString() to "",
            '\ue143'.toString() to "",
            '\ue144'.toString() to "",
            '\ue145'.toString() to "",
            '\ue146'.toString() to "",
            '\ue147'.toString() to "",
            '\ue148'.toString() to "",
            '\ue149'.toString() to "",
            '\ue150'.toString() to "",
            '\ue151'.toString() to "",
            '\ue152'.toString() to "",
            '\ue153'.toString() to "",
            '\ue154'.toString() to "",
            '\ue155'.toString() to "",
            '\ue156'.toString() to "",
            '\ue157'.toString() to "",
            '\ue158'.toString() to "",
            '\ue159'.toString() to ""
        )

        init {
            // Registration runs when the companion object is initialised, under the key
            // "ScanResult".
            ElementFactory.instance.registerClass(TAG, ::ScanResult)
        }
    }

    override var value: String
        get() = super.value
        set(value) {
            super.value = value
            // Internal writes skip this block, so lastValue keeps the pre-scan value and the
            // running timer is not cancelled.
            if (!skipNextUpdate) {
                lastValue = value
                scanTime = null
                resetJob?.cancel()
            }
            skipNextUpdate = false
        }

    fun setApplyRule(applyRule: Boolean) {
        if (this.applyRule != applyRule) {
            this.applyRule = applyRule
            // Reformats only while the shown value differs from lastValue, that is, while a
            // scanned barcode is on screen.
            if (!isValueUnchanged()) {
                lastEvent?.let { lastEvent ->
                    val updatedBarcode = formatBarcode(lastEvent, applyRule)
                    processedBarcode = updatedBarcode
                    // Keeps this internal write from overwriting lastValue and cancelling the
                    // timer.
                    skipNextUpdate = true
                    value = updatedBarcode
                }
            }
        }
    }

    override fun reset() {
        super.reset()
        // Replays the context's scan event only when one exists and its barcode differs from the
        // one already shown.
        if (layoutContext?.lastScanEvent?.barcode != lastEvent?.barcode && layoutContext?.lastScanEvent != null) {
            dispatchEvent(layoutContext!!.lastScanEvent!!)
        }
    }

    private fun formatBarcode(event: ScanEvent, applyRule: Boolean): String {
        // ScanEvent applies no format rule (setOverrideFormat ignores it), so with and without the
        // rule the barcode shows its plain text.
        val barcode = event.barcode.barcode.orEmpty()

        var updatedBarcode = barcode
        // Each glyph in ICON_GLYPHS maps to "", so every occurrence of each is removed from the
        // text.
        for ((unicode, asciiCode) in ICON_GLYPHS) updatedBarcode = updatedBarcode.replace(unicode, asciiCode)
        PlatformLogger.info(TAG, "Update Barcode $updatedBarcode ${updatedBarcode.toBytes().toList()}")
        return updatedBarcode
    }

    private fun isValueUnchanged(): Boolean = value == lastValue

    override fun dispatchEvent(event: Event) {
        super.dispatchEvent(event)
        when (event) {
            is ScanEvent -> {
                lastEvent = event
                // Set before the write below so that lastValue keeps the value shown before the
                // scan.
                skipNextUpdate = true
                val updatedBarcode = formatBarcode(event, applyRule)
                processedBarcode = updatedBarcode
                PlatformLogger.info(TAG, "Update Barcode $updatedBarcode ${updatedBarcode.toBytes().toList()}")
                value = updatedBarcode
                restartResetTimer(updatedBarcode)
            }
        }
    }

    private fun restartResetTimer(barcode: String) {
        // A fresh scan restarts the countdown, and any earlier pending restore is cancelled.
        scanTime = DateTime.now()
        resetJob?.cancel()

        timeToShowBarcode?.let { timeToShowBarcode ->
            // Restores the previous value once the barcode has been shown long enough
            resetJob = Task {
                // Converts seconds to milliseconds, so a setting of 5 waits 5000 ms.
                Task.delay(timeToShowBarcode * 1000L)
                    .await()
                releaseToken()

                val isFinishedProcessing = value == processedBarcode
                val scanTime = scanTime

                if (scanTime != null) {
                    // Restores only if the barcode is still shown and at least the configured
                    // seconds have passed since scanTime. With a setting of 5, a scan at 10000 ms
                    // can be undone no sooner than 15000 ms.
                    if (isFinishedProcessing && scanTime.unixMillisLong + timeToShowBarcode * 1000 <= DateTime.now().unixMillisLong) {
                        value = lastValue ?: ""
                    }
                }
            }
        }
    }
}
