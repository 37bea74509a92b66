/*
 * Defines a layout element that draws a thin rectangle across its frame. It accepts no text value
 * and draws over the base view. Its width is the desired width or auto-sized, and its height is
 * held between 1 and 2 pixels.
 */
package com.belrivio.core.shared.layout.element

import app.coroutine.bridge.Task
import ble.exception.NotAllowedException
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.drawRect
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import kotlin.math.max
import kotlin.math.min

open class HorizontalLine : View {
    companion object {
        init {
            // Makes the element available to the layout parser under its class name
            ElementFactory.instance.registerClass(HorizontalLine::class.simpleName!!, ::HorizontalLine)
        }
    }

    constructor() : super()
    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String) : super(
        attributes,
        subviews,
        value
    )

    override var value: String
        get() = super.value
        set(value) {
            // An empty value is accepted but not stored, so the getter keeps returning the base
            // value.
            if (value.isNotEmpty()) {
                throw NotAllowedException("You're not allowed to set the value attribute on the HorizontalLine element.")
            }
        }

    override fun draw(): Task<Unit> {
        return Task {
            // The base drawing is awaited first so the line is painted over it; drawing must be
            // set before this runs, or the !! throws.
            super.draw().await()
            drawing!!.drawRect(
                frame
            )
        }
    }

    /**
     * A desired height of 5 gives 2 pixels, 0.5 gives 1, and no desired height gives 1.
     */
    override val defaultSize: ViewSize get() {
        // The line is kept between 1 and 2 pixels thick
        return ViewSize(desiredWidth?.pixels() ?: Size.autoSize(), desiredHeight?.let { min(2.0, max(1.0, it)).pixels() } ?: 1.pixels())
    }

}
