package com.belrivio.core.shared.layout.canvas

/**
 * drawRect as Kotlin callers write it, with the defaults of [Canvas.CanvasDefaults]: radiusX 0,
 * radiusY 1, stroke 0, border BLACK and fill NONE.
 */
fun Canvas.drawRect(
    rect: Rect,
    radiusX: Double = 0.0,
    radiusY: Double = 1.0,
    strokeType: Int = 0,
    borderColor: Color = Color.BLACK,
    fillColor: Color = Color.NONE,
) = drawRect(rect, radiusX, radiusY, strokeType, borderColor, fillColor)
