package com.belrivio.core.shared.layout.canvas

import com.belrivio.core.shared.layout.text.TextLayout

interface Canvas {
    val fontFamilies: Map<String, TextLayout>

    /**
     * Omitted arguments default to radiusX 0, radiusY 1, stroke 0, border BLACK and fill NONE.
     */
    fun drawRect(
        rect: Rect,
        radiusX: Double = 0.0,
        radiusY: Double = 1.0,
        strokeType: Int = 0,
        borderColor: Color = Color.BLACK,
        fillColor: Color = Color.NONE,
    )

    fun drawText(rect: Rect, attributedText: AttributedText)

    val isLegacy: Boolean

    fun open()

    fun clear()

    fun close()

    fun drawIcon(rect: Rect, iconCode: Int)

    fun drawBattery(rect: Rect)

    var id: Int?

    var frame: Rect
}
