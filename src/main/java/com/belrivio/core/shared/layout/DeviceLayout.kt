/*
 * Describes one device target by physical width and height plus pixel counts, scores how closely
 * it matches a connected screen, and, once ready, shows exactly one of its Screen children. The
 * dimensions are read from attributes through setters that notify a layout change only when a
 * value differs. fitScore turns four ratios into a weighted score. onReady picks the screen to
 * show, hides the other screens and hands the chosen one this layout's frame.
 */
package com.belrivio.core.shared.layout

import ble.exception.BaseException
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.platform.PlatformLogger
import device.protocol.ScreenInfo

class DeviceLayout : View {

    constructor() : super()

    private var height = 1.54
    private var width = 1.54
    private var pixelX = 200.0
    private var pixelY = 200.0
    private var allowCompatibility = false

    /**
     * An empty map goes to super, so the attributes are read only here. A non-numeric size throws
     * NumberFormatException. Missing attributes keep the defaults, and those setter calls change
     * nothing.
     */
    constructor(attrs: Map<String, String>, children: Iterable<LayoutNode>, innerText: String) : super(hashMapOf(), children, innerText) {
        name = attrs["name"]
        setHeight(attrs["height"]?.toDouble() ?: height)
        setWidth(attrs["width"]?.toDouble() ?: width)
        setPixelX(attrs["pxx"]?.toDouble() ?: pixelX)
        setPixelY(attrs["pxy"]?.toDouble() ?: pixelY)
        setAllowCompatibility(attrs["allowCompatibility"]?.toBoolean() ?: false)
    }

    val screens: List<Screen>
        get() = children.filterIsInstance<Screen>()

    /**
     * Divides the smaller value by the larger, so the ratio is at most 1.0 for positive inputs.
     * For example, 200 and 240 give 0.833.
     */
    private fun ratioOf(number1: Double, number2: Double) = if (number1 < number2) number1 / number2 else number2 / number1

    /**
     * The weights sum to 1.0, so a perfect match scores 1.0. Note that width is compared with
     * screenInfo.originX. Example: if only pixelX differs (200 vs 240), the score is 1.0 -
     * 0.17*0.167 ≈ 0.97. That is 0.0 without compatibility, but 0.97 with it.
     */
    fun fitScore(screenInfo: ScreenInfo): Double {
        val result = 0.33 * ratioOf(width, screenInfo.originX) + 0.33 * ratioOf(height, screenInfo.originY) +
                0.17 * ratioOf(pixelY, screenInfo.height) + 0.17 * ratioOf(pixelX, screenInfo.width)
        return if (allowCompatibility) result else if (result > 0.98) 1.0 else 0.0
    }

    /**
     * Like the other setters, this notifies only on a real change, which avoids needless
     * relayouts.
     */
    fun setAllowCompatibility(value: Boolean) {
        if (allowCompatibility != value) {
            allowCompatibility = value
            notifyLayoutChanged()
        }
    }

    fun setHeight(value: Double) {
        if (height != value) {
            height = value
            notifyLayoutChanged()
        }
    }

    /**
     * Non-Screen children throw here, so the screens list and onReady see only Screen nodes.
     */
    override fun addSubview(subview: LayoutNode) {
        if (subview !is Screen) {
            throw BaseException("DeviceLayout should only have Screen as children.")
        }
        super.addSubview(subview)
    }

    fun setWidth(value: Double) {
        if (width != value) {
            width = value
            notifyLayoutChanged()
        }
    }

    fun setPixelY(value: Double) {
        if (pixelY != value) {
            pixelY = value
            notifyLayoutChanged()
        }
    }

    fun setPixelX(value: Double) {
        if (pixelX != value) {
            pixelX = value
            notifyLayoutChanged()
        }
    }

    override fun onReady() {
        super.onReady()
        // Resolve the appropriate screen to be displayed.
        // Always use the last that is marked as default, otherwise the first screen.
        val screenToShow = screens.lastOrNull { it.isDefaultScreen } ?: screens.firstOrNull()
        screens.forEach { if (it != screenToShow) it.setHidden(true) }
        PlatformLogger.info(logTag, "Layout Subviews. Set frame for screen ${screenToShow?.describe()}")
        screenToShow?.setHidden(false)
        // When there are no screens, nothing is shown and no frame is set.
        screenToShow?.frame = frame
    }

    companion object {

        private val logTag = DeviceLayout::class.simpleName!!

        /**
         * Registered under two names, so markup may use either element name.
         */
        init {
            ElementFactory.instance.registerClass(DeviceLayout::class.simpleName!!, ::DeviceLayout)
            ElementFactory.instance.registerClass("device", ::DeviceLayout)
        }
    }
}
