/*
 * One screen variant of a device layout. It may be flagged as the default through the "default"
 * attribute, holds at most one StaticElements child, and passes its own frame to that child when
 * ready.
 */
package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode

class Screen: View {

    constructor() : super()

    private var defaultScreen = false

    constructor(attrs: Map<String, String>, children: Iterable<LayoutNode>, innerText: String) : super(attrs, children, innerText) {
        // Any value other than "true" (case-insensitive) counts as false.
        defaultScreen =  attrs["default"]?.toBoolean() ?: false
    }

    override fun onReady() {
        super.onReady()
        if (children.isNotEmpty()) {
            children[0].frame = frame
        }
    }

    val isDefaultScreen: Boolean get() = defaultScreen

    override fun addSubview(subview: LayoutNode) {
        // Throws IllegalArgumentException for a non-StaticElements node or a second child.
        require((subview is StaticElements) && children.isEmpty()) { "Only one StaticElements is allowed child of Screen." }
        super.addSubview(subview)
    }

    companion object {
        init {
            ElementFactory.instance.registerClass(Screen::class.simpleName!!, ::Screen)
        }
    }

}
