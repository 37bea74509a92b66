package com.belrivio.core.shared.layout.factory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public interface LayoutNode {
    LayoutNode find(Function1<? super LayoutNode, Boolean> predicate);

    List<LayoutNode> getChildren();

    LayoutNode getParent();

    final class Search {

        // Depth-first search from the receiver for the first node matching the predicate.
        public static LayoutNode search(LayoutNode receiver, Function1<? super LayoutNode, Boolean> predicate) {
            ArrayList<LayoutNode> queue = new ArrayList<>();
            // Nodes are marked when taken from the queue, not when queued. A cycle through
            // getChildren therefore ends, but a node queued twice can be tested twice.
            Set<LayoutNode> visited = new LinkedHashSet<>();
            queue.add(receiver);
            while (queue.size() > 0) {
                LayoutNode current = CollectionsKt.removeFirst(queue);
                visited.add(current);
                if (predicate.invoke(current).booleanValue()) {
                    return current;
                }
                Iterable<LayoutNode> children = current.getChildren();
                Collection<LayoutNode> unvisited = new ArrayList<>();
                for (LayoutNode child : children) {
                    if (!visited.contains(child)) {
                        unvisited.add(child);
                    }
                }
                // Children go to the front in their own order, which gives a pre-order walk.
                queue.addAll(0, unvisited);
            }
            // Reached only when no reachable node matches.
            return null;
        }
    }
}
