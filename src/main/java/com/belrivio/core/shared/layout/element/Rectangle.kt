/*
 * Defines a layout element that draws a rectangle over its frame, with a border width and corner
 * radius parsed from attributes or set directly. Changing either of these invalidates the layout
 * only when the value differs. It takes no text value and uses its desired width and height,
 * auto-sizing any dimension that has none.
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

open class Rectangle : View {
    companion object {
        init {
            // Makes the element available to the layout parser under its class name
            ElementFactory.instance.registerClass(Rectangle::class.simpleName!!, ::Rectangle)
        }
    }

    constructor() : super()
    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String) : super(
        attributes,
        subviews,
        value
    ) {
        // Absent attributes leave the 0-pixel defaults in place.
        attributes["borderWidth"]?.let { borderWidth = Size.parse(it) }
        attributes["borderRadius"]?.let { borderRadius = Size.parse(it) }
    }

    override var value: String
        get() = super.value
        set(value) {
            // An empty value is accepted and dropped, so the getter keeps the base value.
            if (value.isNotEmpty()) {
                throw NotAllowedException("You're not allowed to set the value attribute on the Rectangle element.")
            }
        }

    var borderWidth = 0.pixels()
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    var borderRadius = 0.pixels()
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    override fun draw(): Task<Unit> {
        return Task {
            // The base drawing is awaited before the rectangle is drawn over it; a null
            // numericValue falls back to radius 0.0 and border width 1.0.
            super.draw().await()
            drawing!!.drawRect(
                frame,
                borderRadius.numericValue ?: 0.0,
                borderWidth.numericValue ?: 1.0
            )
        }
    }

    override val defaultSize: ViewSize get() {
        return ViewSize(desiredWidth?.pixels() ?: Size.autoSize(), desiredHeight?.pixels() ?: Size.autoSize())
    }

}
