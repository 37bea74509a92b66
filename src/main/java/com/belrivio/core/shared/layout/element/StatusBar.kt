/*
 * Lays out a fixed-height bar containing a battery gauge, a battery percentage, a charging mark, a
 * connection icon and a content cell. Both constructors add the same children. The bar's text
 * value is routed to the content cell. onReady places each child relative to the bar's frame, so
 * the frame must be set before it runs. Later children are positioned from frames computed
 * earlier: the percentage uses the charging mark, and the content cell uses the icon and the
 * percentage.
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.layout.text.Alignment

class StatusBar : View {
    private val batteryPercent = BatteryPercent()
    private val battery = Battery()
    private val charging = Charging()
    private val icon = Icon { value = Icon.IconKind.CONNECTED.toString() }
    private val contentCell: Cell? = Cell { value = value }
    private var storedValue: String = ""

    constructor() : super() {
        initChildren()
    }

    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String) : super(attributes, subviews, value) {
        initChildren()
    }

    private fun initChildren() {
        val alignment = Alignment.END

        // The percentage text is aligned to the end of its area.
        batteryPercent.horizontalAlignment = alignment

        addSubview(battery)
        addSubview(batteryPercent)
        addSubview(charging)
        addSubview(icon)
        // Children are added in this order, before any frames exist. onReady sets their frames
        // later.
        addSubview(contentCell!!)
    }

    override var originX: Double?
        get() = super.originX ?: defaultWidth
        set(value) {
            super.originX = value
        }

    override var originY: Double?
        get() = super.originY ?: defaultHeight
        set(value) {
            super.originY = value
        }

    /**
     * storedValue is read only when there is no content cell. The setter keeps both in step.
     */
    override var value: String
        get() = contentCell?.value ?: storedValue
        set(value) {
            storedValue = value
            contentCell?.value = value
        }

    override fun onReady() {
        super.onReady()
        // The icon sits 1 unit in from the bar's top-left corner.
        icon.frame = Rect(frame.x + 1, frame.y + 1, icon.defaultSize)
        val size = battery.defaultSize
        // Right-aligned with Battery.tipSize, but never placed left of the bar's own x.
        battery.frame = Rect(maxOf(frame.x + frame.width - size.width.toPx().amount - Battery.tipSize.toPx().amount, frame.x), frame.y + 6, size)
        charging.frame = Rect(frame.x + (charging.originX ?: 0.0), frame.y + (charging.originY ?: 0.0), charging.defaultSize)
        val batteryPercentHeight = batteryPercent.defaultSize.height.numericValue
        // Starts 84 units left of the right edge, clamped to the bar's x. The width runs to 7
        // units short of the charging mark's left edge and never goes below 0.
        batteryPercent.frame = Rect(maxOf(frame.right - 84.0, frame.x), frame.y + 2.0, maxOf((charging.frame.left - (frame.right - 84.0) - 7.0), 0.0), maxOf(batteryPercentHeight ?: 0.0, 0.0))
        // Fills the gap between the icon and the percentage with a 1-unit margin on each side. For
        // example, an icon right of 25 and a percentage left of 236 give a width of 209, and a
        // 28-unit bar gives a height of 26.
        contentCell!!.frame = Rect(icon.frame.right + 1, frame.y + 1, maxOf((batteryPercent.frame.left - icon.frame.right - 2), 0.0), maxOf((frame.height - 2), 0.0))
    }

    /**
     * Fills the available width at a fixed height of 28 pixels.
     */
    override val defaultSize: ViewSize get() = ViewSize(Size.fill(), DEFAULT_SIZE)

    companion object {
        private val defaultWidth = 0.0
        private val defaultHeight = 0.0
        private val DEFAULT_SIZE = 28.0.pixels

        init {
            ElementFactory.instance.registerClass(StatusBar::class.simpleName!!, ::StatusBar)
        }
    }
}
