package com.belrivio.core.shared.layout

import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode

class StaticElements : View, LayoutNode {

    constructor()
            : super()

    constructor(attributes: Map<String, String>, children: Iterable<LayoutNode>, text: String)
            : super(attributes, children, text)

    private fun layoutElement(view: View, currentY: Double, visibleSubviews: List<View>) : Rect {

        val viewIndex = visibleSubviews.indexOf(view)

        // Determine element position
        val originX = Math.max(view.originX ?: frame.left, frame.left)
        // An explicit origin is never placed before the frame's left or top. Without one, X starts
        // at the frame's left and Y at currentY.
        val originY = Math.max(view.originY ?: currentY, frame.y)

        // Determine element size
        val preferredSize = view.preferredSize
        val sizeX = when (preferredSize.width) {
            // Auto width is frame width minus originX, so 200 and 10 give 190.
            Size.parser.autoSize() -> (frame.width - originX).pixels
            else -> preferredSize.width
        }
        val sizeY = when (preferredSize.height) {
            // Auto height shares the space below currentY with the views that follow.
            Size.parser.autoSize() -> distributeSpacing(visibleSubviews, viewIndex, currentY).pixels
            else -> preferredSize.height
        }

        // Lay out using the determined size.
        return view.resolveSize(ViewSize(sizeX.relativeTo(frame.width.pixels), sizeY.relativeTo(frame.height.pixels))).let {

            // Clamp the size to the space left inside the frame.
            Rect(originX, originY,
                    Math.max(Math.min(it.width.resolve().value, frame.width - originX), 0.0),
                    Math.max(Math.min(it.height.resolve().value, frame.height - originY), 0.0)
            )
        }

    }

    private fun distributeSpacing(subviews: List<View>, index: Int, y: Double) : Double {
        val viewsToFill = if (index == subviews.lastIndex) {
            // It's the last element, no views follow.
            emptyList()
        } else {
            subviews.subList(index + 1, subviews.size)
        }

        // Sum up the heights of the following views that have a height of their own.
        val occupiedSpace = viewsToFill.filter { it.preferredSize.height != Size.AUTO }.sumOf { layoutElement(it, y, subviews).height }

        val availableSpace = frame.height - y - occupiedSpace

        // The remaining space is shared by this view and the following auto-height views.
        return availableSpace / (viewsToFill.count { it.preferredSize.height == Size.AUTO } + 1)

    }

    override fun onReady() {
        super.onReady()

        // Hidden views are skipped and take no vertical space.
        children.filter { !it.isHiddenInHierarchy }.let {
            var currentY = 0.0
            // currentY never passes the frame bottom, so views beyond it are clamped to zero
            // height.
            it.forEach { view ->
                view.frame = layoutElement(view, currentY, it)
                // Add to current Y so that the next visible element is aligned below this one.
                currentY = Math.min(view.frame.y + view.frame.height, frame.y + frame.height)
            }
        }

    }

    companion object {
        init {
            ElementFactory.instance.registerClass(StaticElements::class.simpleName!!, ::StaticElements)
        }
    }

}
