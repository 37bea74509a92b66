/*
 * Defines a button cell whose title, action, callback, style and padding come from layout
 * attributes. Its size comes from the desired dimensions, or else from how many text lines fit. It
 * draws as a plain or 3D rectangle with its text on top. A touch sends a ButtonClickedEvent to the
 * layout and then consumes the touch event.
 */
package com.belrivio.core.shared.layout.element

import app.coroutine.bridge.Task
import com.belrivio.core.shared.layout.button.ButtonClickedEvent
import com.belrivio.core.shared.layout.canvas.Color
import com.belrivio.core.shared.layout.canvas.drawRect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.layout.text.Alignment
import com.belrivio.core.shared.layout.text2.TextLayoutKt
import com.belrivio.core.shared.mellanor.event.TouchEvent

/**
 * Displays a 3D button and dispatches a click event to the layout when touched.
 */
class Button : Cell {

    var isTriggersVibratorOnClick = true
        private set

    /**
     * Legacy drawing always gets PLAIN, so the stored style only shows on non-legacy drawing;
     * backgroundColor and the draw job both read this.
     */
    val displayStyle: BorderStyle
        get() = if (drawing?.isLegacy == true) BorderStyle.PLAIN else style

    var action: String? = null
        private set

    private var callback: String? = null

    private var style: BorderStyle = BorderStyle.INVERTED3D

    override val isVisible: Boolean
        get() = !isHiddenInHierarchy

    /**
     * Color.NONE counts as unset, so an explicit background wins and otherwise the display style's
     * fill colour is used.
     */
    override var backgroundColor: Color
        get() = if (super.backgroundColor != Color.NONE) super.backgroundColor else displayStyle.fillColor
        set(value) {
            super.backgroundColor = value
        }

    /**
     * Height counts the text lines that fit at the fitted font size, times the line height, plus
     * top and bottom padding and 2px; e.g. 3 lines at 10px with 5px padding each gives 30 + 10 + 2
     * = 42px. Desired sizes are used as they are here, with no padding added.
     */
    override fun resolveSize(targetSize: ViewSize): ViewSize {
        val width = desiredWidth?.let { pixels(it) } ?: targetSize.width
        val height = desiredHeight?.let { pixels(it) } ?: run {
            val fontSize = TextLayoutKt.cellFontSizeForSpace(this, value, targetSize, fontFamily, this.fontSize, wrapMode, characterSpacing, maxLines, lineHeight)
            pixels(TextLayoutKt.cellLinesForSpace(this, value, targetSize.width.toPx().amount, fontFamily, fontSize, wrapMode, characterSpacing, maxLines).size * lineHeight.toPx(fontSize).amount) +
                    paddingTop + paddingBottom + pixels(2)
        }
        return ViewSize(width, height)
    }

    override fun onTouch(x: Double, y: Double, touchEvent: TouchEvent) {
        super.onTouch(x, y, touchEvent)
        layout!!.dispatchEvent(ButtonClickedEvent(this, touchEvent))
        touchEvent.consume()
    }

    override fun createDrawJob(): Task<Unit> = Task {
        val style = displayStyle
        // In 3D the unfilled outline is offset by 2px and then the filled face is drawn inset. The
        // text goes over the padded frame in the style's stroke colour.
        if (style.isThreeD) {
            drawing!!.drawRect(
                frame.offset(2.0, 2.0).shrink(2.0, 2.0), style.radius, fillColor = Color.NONE
            )
            drawing!!.drawRect(frame.shrink(2.0, 2.0), style.radius, fillColor = style.fillColor)
        } else {
            drawing!!.drawRect(frame, style.radius, fillColor = style.fillColor)
        }
        TextLayoutKt.cellDrawTextInFrame(this@Button,
            value, frame.applyPadding(paddingLeft, paddingTop, paddingRight, paddingBottom),
            fontFamily, fontSize, wrapMode, characterSpacing, maxLines, lineHeight, verticalAlignment, horizontalAlignment, style.strokeColor
        )
    }

    /**
     * Unlike resolveSize, desired sizes here get padding plus 2px added; e.g. desiredWidth 100
     * with 5px side padding gives 112px.
     */
    override val defaultSize: ViewSize
        get() {
            val h = super.defaultSize
            val width = desiredWidth?.let {
                pixels(it) + paddingLeft + paddingRight + pixels(2)
            } ?: h.width
            val height = desiredHeight?.let {
                pixels(it) + paddingTop + paddingBottom + pixels(2)
            } ?: h.height
            return ViewSize(width, height)
        }

    constructor() : super() {
        verticalAlignment = Alignment.CENTER
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String)
            : super(attributes, subviews, value) {
        attributes["title"]?.let { this.value = it }
        action = attributes["action"]
        callback = attributes["callback"]
        isTriggersVibratorOnClick =
            attributes["shouldTriggerVibratorOnClick"]?.toBoolean() ?: true
        // The type is matched against enum names after uppercasing. A missing or unknown type
        // gives INVERTED3D_ROUNDED, while the INVERTED3D field default applies only to the
        // no-argument constructor.
        style =
            attributes["type"]?.let { type -> BorderStyle.values().firstOrNull { it.name == type.uppercase() } } ?: BorderStyle.INVERTED3D_ROUNDED
        // Padding defaults to 5px on all sides, and the per-side attributes are applied after it
        // so they override it.
        setPadding(attributes["padding"]?.let { Size.tryParse(it) } ?: pixels(5.0))
        attributes["paddingLeft"]?.let { paddingLeft = Size.parse(it) }
        attributes["paddingRight"]?.let { paddingRight = Size.parse(it) }
        attributes["paddingTop"]?.let { paddingTop = Size.parse(it) }
        attributes["paddingBottom"]?.let { paddingBottom = Size.parse(it) }
        // Vertical alignment is centred only when no verticalAlignment attribute is given.
        if (attributes["verticalAlignment"] == null) {
            verticalAlignment = Alignment.CENTER
        }
    }

    companion object {

        /**
         * Runs when the class is initialised and registers the constructor under the name
         * "Button".
         */
        init {
            ElementFactory.instance.registerClass(Button::class.simpleName!!, ::Button)
        }
    }
}
