package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.factory.LayoutNode

// Number of ancestors above the given node: root 0, child 1, grandchild 2.
fun hierarchyIndex(layoutNode: LayoutNode): Int {
    val parent = layoutNode.parent ?: return 0
    return hierarchyIndex(parent) + 1
}

val LayoutNode.depth: Int
    get() = hierarchyIndex(this)
