/*
 * Holds process-wide services in atomic references; logger and analytics throw
 * NullPointerException until initialize stores them. initialize may run again, replacing logger,
 * analytics, tag and configuration, while isInitialized stays true after the first call.
 */
package com.belrivio.core.shared.platform

import app.atomic.AtomicReferences.newAtomicReference
import shared.atomic.AtomicRef
import com.belrivio.core.shared.layout.factory.XmlLayoutProvider

object Platform {

    private val loggerRef: AtomicRef<Logger?> = newAtomicReference(null)
    val logger: Logger
        get() = loggerRef.value!!

    private val analyticsRef: AtomicRef<Analytics?> = newAtomicReference(null)
    val analytics: Analytics
        get() = analyticsRef.value!!

    private val tagRef: AtomicRef<PlatformTag?> = newAtomicReference(null)
    private val configurationRef: AtomicRef<PlatformDefaults?> = newAtomicReference(null)

    private val initialized: AtomicRef<Boolean> = newAtomicReference(false)
    val isInitialized: Boolean
        get() = initialized.value

    /**
     * Only initialize assigns this, and only when given a non-null provider.
     */
    var layoutInflater: LayoutProvider = XmlLayoutProvider()
        private set

    val initializer: ComponentRegistry = ComponentRegistry()

    fun initialize(
        logger: Logger,
        analytics: Analytics,
        tag: PlatformTag,
        configuration: PlatformDefaults,
        layoutInflater: LayoutProvider? = null
    ) {
        // Each swap expects the value just read, so it replaces the reference unless another
        // thread changed it in between.
        this.loggerRef.compareAndSet(this.loggerRef.value, logger)
        this.analyticsRef.compareAndSet(this.analyticsRef.value, analytics)
        this.tagRef.compareAndSet(this.tagRef.value, tag)
        this.configurationRef.compareAndSet(this.configurationRef.value, configuration)
        this.initialized.compareAndSet(false, true)
        // Null keeps the current provider, which is XmlLayoutProvider by default.
        layoutInflater?.let { this.layoutInflater = it }
        // Runs last, so anything it calls can already read logger and analytics.
        initializer.reportAll()
    }
}
