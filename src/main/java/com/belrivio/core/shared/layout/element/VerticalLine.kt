/*
 * Draws a thin vertical rectangle over the element's frame and holds no text. Any non-empty value
 * is rejected with NotAllowedException, and an empty one is accepted but not stored. The default
 * width is kept between 1 and 2 pixels, and the height fills its parent unless a height is given.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.drawRect
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import ble.exception.NotAllowedException
import app.coroutine.bridge.Task

open class VerticalLine : View {
    constructor() : super()
    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String) : super(attributes, subviews, value) {}

    override var value: String
        get() = super.value
        set(value) {
            // Returns without storing anything, so value always reads back whatever super holds.
            if (value.length > 0) {
                throw NotAllowedException("You're not allowed to set the value attribute on the VerticalLine element.")
            }
        }

    override fun createDrawJob(): Task<Unit> = Task {
        // Waits for the base drawing to finish first, so the rectangle is drawn on top of it.
        super.createDrawJob().await()
        drawing!!.drawRect(frame)
    }

    /**
     * Clamps the desired width to between 1 and 2, so 5 gives 2 pixels and 0.5 gives 1 pixel.
     */
    override val defaultSize: ViewSize get() = ViewSize(
        desiredWidth?.let { minOf(2.0, maxOf(1.0, it)).pixels } ?: 1.pixels,
        desiredHeight?.pixels ?: Size.fill()
    )

    companion object {
        init {
            ElementFactory.instance.registerClass(VerticalLine::class.simpleName!!, ::VerticalLine)
        }
    }
}
