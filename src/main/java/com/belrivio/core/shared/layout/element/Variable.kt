/*
 * Defines a Cell subclass that adds no behaviour of its own. Its companion registers it with
 * ElementFactory under the name "Variable".
 */
package com.belrivio.core.shared.layout.element

import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode

class Variable : Cell {
    constructor() : super()
    constructor(attributes: Map<String, String>, subviews: Iterable<LayoutNode>, value: String) : super(attributes, subviews, value) {}

    companion object {
        init {
            ElementFactory.instance.registerClass(Variable::class.simpleName!!, ::Variable)
        }
    }
}
