package com.belrivio.core.shared.layout.factory

interface LayoutNode {
    val parent: LayoutNode?

    val children: List<LayoutNode>

    fun find(predicate: (LayoutNode) -> Boolean): LayoutNode? = Search.search(this, predicate)

    object Search {
        // Depth-first search from the receiver for the first node matching the predicate.
        @JvmStatic
        fun search(receiver: LayoutNode, predicate: (LayoutNode) -> Boolean): LayoutNode? {
            val queue = ArrayList<LayoutNode>()
            // Nodes are marked when taken from the queue, not when queued. A cycle through
            // children therefore ends, but a node queued twice can be tested twice.
            val visited = LinkedHashSet<LayoutNode>()
            queue.add(receiver)
            while (queue.size > 0) {
                val current = queue.removeAt(0)
                visited.add(current)
                if (predicate(current)) {
                    return current
                }
                // Children go to the front in their own order, which gives a pre-order walk.
                queue.addAll(0, current.children.filter { !visited.contains(it) })
            }
            // Reached only when no reachable node matches.
            return null
        }
    }
}
