/*
 * Computes a layout node's depth in its tree by walking parent links.
 */
package com.belrivio.core.shared.layout.manager;

import com.belrivio.core.shared.layout.factory.LayoutNode;

import kotlin.jvm.internal.Intrinsics;

public final class HierarchyKt {
    // Number of ancestors above the given node
    public static final int hierarchyIndex(LayoutNode layoutNode) {
        Intrinsics.checkNotNullParameter(layoutNode, "$this$hierarchyIndex");
        LayoutNode parent = layoutNode.getParent();
        if (parent == null) {
            return 0;
        }
        // Recurses on the parent and adds one, so a root gives 0 and a child of a root gives 0 + 1
        // = 1.
        LayoutNode next = layoutNode.getParent();
        return (next != null ? hierarchyIndex(next) : 0) + 1;
    }
}
