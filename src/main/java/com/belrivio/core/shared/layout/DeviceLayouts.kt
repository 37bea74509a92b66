/*
 * Container that accepts only DeviceLayout children. addSubview throws BaseException for any other
 * node. The class is registered with the element factory under its simple name.
 */
package com.belrivio.core.shared.layout

import ble.exception.BaseException
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode

class DeviceLayouts : View {

    constructor()
    : super()

    constructor(attributes: Map<String, String>, children: Iterable<LayoutNode>, text: String)
    : super(attributes, children, text)

    /**
     * The check runs before super, so a bad node is never added.
     */
    override fun addSubview(subview: LayoutNode) {
        if (subview !is DeviceLayout) {
            throw BaseException("DeviceLayouts should only have device as children.")
        }
        super.addSubview(subview)
    }

    companion object {
        init {
            ElementFactory.instance.registerClass(DeviceLayouts::class.simpleName!!, ::DeviceLayouts)
        }
    }

}
