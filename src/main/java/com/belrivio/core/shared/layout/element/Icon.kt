/*
 * Defines a layout element that draws one of a fixed set of icons, chosen by upper-casing the text
 * value, or the element name when the value is empty, into an IconKind. Alignment and padding come
 * from attributes or setters, and any change to them invalidates the layout. Drawing removes the
 * padding from the frame, uses calculateFrame to place a box of the kind's size by the two
 * alignments, and passes the kind's code to drawIcon. Both size properties grow the kind's
 * dimensions by the padding.
 */
package com.belrivio.core.shared.layout.element

import app.coroutine.bridge.Task
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.percent
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.layout.text.Alignment
import com.belrivio.core.shared.platform.PlatformLogger

class Icon : View {
    companion object {
        init {
            // Makes the element available to the layout parser under its class name
            ElementFactory.instance.registerClass(Icon::class.simpleName!!, ::Icon)
        }
    }

    /**
     * Each kind carries a drawing size in pixels and the code sent to drawIcon; kinds given no
     * values use 60 by 60 and code 0.
     */
    enum class IconKind(
        val width: Double = 60.0,
        val height: Double = 60.0,
        val code: Int = 0,
    ) {
        EMPTY(0.0, 0.0),
        SUCCESS_TICK(code = 1),
        BELRIVIO_LOGO(180.0, 180.0, code = 3),
        ERROR_CROSS(code = 2),
        SCAN_NOW(93.0, 60.0, code = 5),
        SCAN_NOW_WITHOUT_TOUCH(139.0, 100.0, code = 7),
        SCAN_NOW_TOUCH(139.0, 100.0, code = 8),
        CONNECTED(30.0, 23.0, code = 4),
        SHUTDOWN(84.0, 83.0, code = 6);
    }

    constructor() : super()
    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String) : super(
        attributes,
        subviews,
        value
    ) {
        // Assigns through Icon's own setter, which stores the value only when it differs from the
        // base value.
        this.value = value

        horizontalAlignment =
            attributes["horizontalAlignment"]?.let { Alignment.parse(it) } ?: horizontalAlignment
        verticalAlignment = attributes["verticalAlignment"]?.let { Alignment.parse(it) } ?: verticalAlignment

        // padding is always set, defaulting to 0 pixels, and its setter writes all four sides. The
        // per-side attributes are applied after it so they win: padding 4 with paddingLeft 10
        // leaves left at 10 and the others at 4.
        padding = attributes["padding"]?.let { Size.parse(it) } ?: 0.0.pixels()
        attributes["paddingLeft"]?.let { paddingLeft = Size.parse(it) }
        attributes["paddingRight"]?.let { paddingRight = Size.parse(it) }
        attributes["paddingTop"]?.let { paddingTop = Size.parse(it) }
        attributes["paddingBottom"]?.let { paddingBottom = Size.parse(it) }
    }

    /**
     * Runs the block against the new icon so its properties can be set in builder style.
     */
    constructor(init: Icon.() -> Unit) {
        this.init()
    }

    // Unknown icon names fall back to the empty icon
    private fun resolveKind(): IconKind {
        try {
            // The name matches after upper-casing, so success_tick selects SUCCESS_TICK; every
            // call repeats the lookup and logs again for an unknown name.
            return IconKind.valueOf(this.value.uppercase())
        } catch (e: Exception) {
            PlatformLogger.info("Icon", "Could not find icon ${this.value}")
            return IconKind.EMPTY
        }
    }

    var horizontalAlignment = Alignment.START
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    var verticalAlignment = Alignment.START
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    var padding = 0.0.pixels()
        set(value) {
            // Each side's setter invalidates the layout only if that side actually changed.
            field = value
            paddingTop = value
            paddingBottom = value
            paddingLeft = value
            paddingRight = value
        }

    var paddingLeft = 0.0.pixels()
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    var paddingRight = 0.0.pixels()
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    var paddingTop = 0.0.pixels()
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    var paddingBottom = 0.0.pixels()
        set(value) {
            if (field != value) {
                field = value
                invalidateLayout()
            }
        }

    // Without an explicit value the element name selects the icon
    override var value: String
        get() = if (super.value.isEmpty()) name ?: "" else super.value
        set(value) {
            // Only a real change reaches the base value and tells the parent, if there is one,
            // that its layout changed.
            if (super.value != value) {
                super.value = value
                parent?.notifyLayoutChanged()
            }
        }

    override fun describe(): String {
        return super.describe() + " Icon: ${resolveKind()}"
    }

    override fun draw(): Task<Unit> {
        return Task {
            drawing!!.drawIcon(
                calculateFrame(
                    resolveKind().width,
                    resolveKind().height,
                    frame.applyPadding(
                        paddingLeft,
                        paddingTop,
                        paddingRight,
                        paddingBottom
                    ),
                    verticalAlignment,
                    horizontalAlignment
                ),
                resolveKind().code
            )
        }
    }

    override val preferredSize: ViewSize get() {
        // Width is the desired width plus left and right padding, so 50 with 5 on each side gives
        // 60 pixels; without a desired width it is 100 percent. Height always comes from
        // defaultSize.
        val desiredWidth = desiredWidth?.pixels()?.plus(paddingLeft)?.plus(paddingRight) ?: percent(100)
        val height = this.defaultSize.height
        return ViewSize(desiredWidth, height)
    }

    override val defaultSize: ViewSize get() {
        // SCAN_NOW with no padding gives 93 by 60; an unknown name gives EMPTY's 0 by 0 before
        // padding.
        return ViewSize(resolveKind().width, resolveKind().height).addPadding(
            paddingLeft,
            paddingTop,
            paddingRight,
            paddingBottom
        )
    }
}
