package com.belrivio.core.shared.layout

import com.belrivio.core.shared.device.BELRIVIODevice

/** What a view's text layout measures against: the device the layout is shown on. */
interface LayoutContext {
    fun getMetrics(): BELRIVIODevice
}
