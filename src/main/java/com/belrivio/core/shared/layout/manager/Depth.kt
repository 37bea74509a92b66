package com.belrivio.core.shared.layout.manager

import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.factory.LayoutNode

/** The node's depth in its tree (see [HierarchyKt.hierarchyIndex]). */
val LayoutNode.depth: Int
    get() = HierarchyKt.hierarchyIndex(this)

/** The node's name; only views have one. */
val LayoutNode.name: String?
    get() = (this as? View)?.name
