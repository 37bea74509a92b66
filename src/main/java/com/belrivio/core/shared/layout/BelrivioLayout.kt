package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.util.Version

class BelrivioLayout : View {

    constructor() : super()

    private var version: String? = null

    constructor(attributes: Map<String, String>, children: Iterable<LayoutNode>, text: String) : super(attributes, children, text) {
        version = attributes["version"]
    }

    override fun onReady() {
        super.onReady()

        val layouts = deviceLayouts
        // The last layout with a positive score wins, so later layouts take precedence. Requires
        // layoutContext and its screen info to be set.
        val fittingLayout = layouts.lastOrNull { it.fitScore(layoutContext!!.screenInfo!!) > 0.0 }
        // All other layouts are hidden. If none fits, every layout stays hidden.
        deviceLayouts.forEach { if (it != fittingLayout) it.setHidden(true) }

        fittingLayout?.let {
            it.setHidden(false)
            it.frame = frame
        }
    }

    /**
     * Search Device Layouts that may be mounted directly inside us or inside one of our children.
     */
    val deviceLayouts: List<DeviceLayout>
        get() {
            val foundDeviceLayouts = mutableListOf<DeviceLayout>()

            // Collect Child Layouts
            children.forEach { child ->
                if (child is DeviceLayout) {
                    foundDeviceLayouts.add(child)
                } else {
                    // This searches one level down only, e.g. device entries inside DeviceLayouts.
                    foundDeviceLayouts.addAll(child.children.filterIsInstance<DeviceLayout>())
                }
            }

            return foundDeviceLayouts
        }

    /**
     * A missing or empty version yields null.
     */
    fun parsedVersion() = version?.let { if (it.isNotEmpty()) Version(it) else null }

    val parsedVersion: Version?
        get() = parsedVersion()

    override fun toString(): String {
        return "BelrivioLayout(name=$name,version=$version)"
    }

    companion object {
        init {
            ElementFactory.instance.registerClass(BelrivioLayout::class.simpleName!!, ::BelrivioLayout)
        }
    }

}
