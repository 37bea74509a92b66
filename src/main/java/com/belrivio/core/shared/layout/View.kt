package com.belrivio.core.shared.layout

import com.belrivio.core.shared.device.BELRIVIODevice as BelrivioDevice
import app.coroutine.bridge.Task
import ble.exception.BaseException
import com.belrivio.core.shared.layout.canvas.Canvas
import com.belrivio.core.shared.layout.canvas.Color
import com.belrivio.core.shared.layout.canvas.drawRect
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.layout.text.Alignment
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.TouchEvent
import kotlin.math.max
import kotlin.math.min

/**
 * View is the base class for graphical belrivio elements.
 *
 * The [View] class bundles functions, that all view classes can use. In a
 * hierarchy a view can be the container for other views (subviews). It
 * provides a method to calculate its frame within a containing frame.
 *
 * Every view has a default size that will be used if there is no size
 * specified in the layout (CSS-like). If the parent requires a size
 * constraint a subclass can define a preferred size.
 *
 * Views have a [name] that is used to find references to a certain view for
 * manipulation. A [View] can be asked to draw itself asynchronously. The
 * order of multiple [View]'s drawing is not guaranteed.
 */
open class View(): LayoutNode {
    /**
     * Registers the class under its simple name with the constructor reference, so the element
     * factory can build a View from a layout node of that name.
     */
    companion object Factory {
        init {
            ElementFactory.instance
                .registerClass(View::class.simpleName!!, ::View)
        }
    }

    private var superview: View? = null
    var drawing: Canvas? = null
        set(newDrawing) {
            // Redraws on every assignment, even if the same canvas is set again.
            field = newDrawing
            showInLayout()
        }
    private var hidden: Boolean = false

    val tag: Int? = null

    open var originX: Double? = null
        set(value) {
            // Position and size changes lay out the parent again, but only when the value actually
            // changes.
            if (field != value) {
                field = value
                parent?.notifyLayoutChanged()
            }
        }
    open var originY: Double? = null
        set(value) {
            if(field != value) {
                field = value
                parent?.notifyLayoutChanged()
            }
        }
    open var desiredWidth: Double? = null
        set(newWidth) {
            if(field != newWidth) {
                field = newWidth
                parent?.notifyLayoutChanged()
            }
        }
    open var desiredHeight: Double? = null
        set(newHeight) {
            if(field != newHeight) {
                field = newHeight
                parent?.notifyLayoutChanged()
            }
        }
    /**
     * Returns the layout context if this view is currently attached to one.
     * If none is set on this view, the layout of its parent is returned
     * instead, or null if there is none.
     *
     * @return The current layout context of this view or one of its parent's.
     */
    var layout: LayoutListener? = null
        get() {
            // Falls back to the parent chain, so a layout set on the root reaches every
            // descendant; clearing this field does not stop the parent's layout from being
            // returned.
            return field ?: parent?.layout
        }

    open val isVisible: Boolean = false

    private val subviews: ArrayList<View> = ArrayList()

    open var backgroundColor: Color = Color.NONE
        set(value) {
            // Color and value changes only redraw this view; the parent is not laid out again.
            if(field != value) {
                field = value
                showInLayout()
            }
        }

    /**
     * Gets or sets the value of this view. Setting a new value will invoke a
     * redraw.
     */
    open var value: String = ""
        set(value) {
            if(field != value) {
                field = value
                showInLayout()
            }
        }

    var name: String? = null

    constructor(attributes: Map<String, String?>, subviews: Iterable<LayoutNode>, value: String):
            this() {
        // The superview is still null here, so the setters' relayout and redraw calls have no
        // layout to reach.
        this.value = value

        // CSS style attribute
        name = attributes.get("name")
        originX = attributes.get("x")?.toDouble()
        originY = attributes.get("y")?.toDouble()
        desiredWidth = attributes.get("width")?.toDouble()
        desiredHeight = attributes.get("height")?.toDouble()
        // A missing or unparsable color becomes Color.NONE.
        backgroundColor = Color.parse(attributes.get("backgroundColor")) ?: Color.NONE

        for(view in subviews) {
            addSubview(view)
        }
    }

    open fun describe() : String {
        return StringBuilder().append("${this::class.simpleName ?: ""} @ ${name} Frame: ")
            .append(frame)
            .append(". Desired: [${originX}, ${originY} with ${desiredWidth} x ${desiredHeight}] Value: ")
            .append(value).toString()
    }

    /**
     * Checks whether this view is laid out or not.
     *
     * @return true, if the current layout of this view is shown,
     *         false otherwise.
     */
    fun hasLayout(): Boolean {
        return this.layout?.isShown() ?: false
    }

    open val isHiddenInHierarchy: Boolean
        get() {
            // A view counts as hidden when it or any ancestor is hidden.
            return hidden || parent?.isHiddenInHierarchy ?: false
        }

    val isDisplayable: Boolean
        get() {
            return hasLayout()
                && !isHiddenInHierarchy
                && layout?.isShown() ?: false
        }

    protected open fun onReady() {}

    fun notifyReady() {
        onReady()
    }

    /**
     * Hide or show a view.
     *
     * If the view is part of an attached layout, it's contents will be erased once
     * [value] is true, or displayed if [value] is false.
     *
     * @param value Hides (true) or shows (false) this view.
     */
    open fun setHidden(value: Boolean) {
        if(hidden != value) {
            hidden = value

            // Hiding erases the canvas right away, showing redraws it; both cases lay out the
            // parent again.
            if(value) {
                drawing?.clear()
            } else {
                showInLayout()
            }

            parent?.notifyLayoutChanged()
        }
    }

    /**
     * Shows this view on screen by redrawing it in its current layout. Does nothing
     * if no layout is set.
     */
    fun showInLayout() {
        layout?.showView(this)
    }

    /**
     * Triggers a [LayoutListener.attachView] call for the current layout context.
     * Does nothing if layout is not set.
     */
    fun notifyLayoutChanged() {
        layout?.attachView(this)
    }

    /** Element spellings of [showInLayout] and [notifyLayoutChanged]. */
    fun notifyDrawingChanged() = showInLayout()

    fun redraw() = showInLayout()

    fun invalidateLayout() = notifyLayoutChanged()

    open fun setSuperview(newSuperview: View?) {
        superview = newSuperview
    }

    open val defaultSize: ViewSize
        get() = ViewSize(Size.Parser.autoSize(), Size.Parser.autoSize())

    open val preferredSize: ViewSize
        /**
         * Returns the desired size of the view.
         *
         * Uses the desired width and height where they are set and the
         * default size otherwise.
         *
         * @return The desired size of the view by the view itself.
         */
        get() {
            val size = defaultSize
            // Width and height fall back independently, so a view with only a width keeps its
            // default height.
            val width = desiredWidth?.pixels ?: size.width
            val height = desiredHeight?.pixels ?: size.height

            return ViewSize(width, height)
        }

    var frame: Rect
        get() = drawing?.frame ?: Rect.getZero()
        set(value) {
            // detachView runs before the equality check: the layout manager's detachView only
            // gives the view its canvas and layout, so an unchanged frame stays in the layout;
            // only a changed frame reaches notifyLayoutChanged.
            layout?.detachView(this)

            if (frame == value) {
                return
            }

            // The frame lives on the canvas, so without a drawing the new value is dropped and
            // frame stays Rect.zero.
            drawing?.frame = value

            notifyLayoutChanged()
        }

    override val parent: View?
        get() {
            return superview
        }

    final override val children: List<View>
        get() {
            return subviews
        }

    override fun find(searchPredicate: (LayoutNode) -> Boolean): LayoutNode? {
        return super.find(searchPredicate)
    }

    /**
     * Lets this view draw on it's [Canvas] asynchronously.
     *
     * Each view handles it's drawing job in its own way that's not defined
     * nor checked by this class. Thus, you must not assume the order in
     * which views are drawn.
     */
    fun drawAsync() : Task<Unit> {
        return Task(block = {
            draw().await()
        })
    }

    /**
     * The draw job of this view; elements that override it call super.draw() for the background.
     */
    open fun draw(): Task<Unit> = createDrawJob()

    /**
     * Adds a view to the list of subviews.
     *
     * @param view The view to be added
     */
    open fun addSubview(view: LayoutNode) {
        when(view) {
            is View -> {
                // A view may have only one superview; it must be removed from its old one before
                // being added.
                if(view.parent != null) {
                    throw(BaseException("addSubview: View should not be in a view hierarchy, yet. Call removeFromSuperView() before adding it to a new view."))
                }

                // The subview is linked before notifyLayoutChanged, so the relayout sees it.
                subviews.add(view)
                view.setSuperview(this)
                notifyLayoutChanged()
            }
            else -> {
                throw(BaseException("Only View can be subview of View."))
            }
        }
    }

    /**
     * Calculate the size and position for this view, given a frame of
     * the rectangular area this view is contained in and the required
     * size of the view.
     *
     * @param widthNeeded Width of this view required for rendering
     * @param heightNeeded Height of this view required for rendering
     * @param frame Frame containing this view
     * @param verticalAlignment Vertical placement inside the frame
     * @param horizontalAlignment Horizontal placement inside the frame
     * @return The size and location to be used when rendering this view
     */
    open fun calculateFrame(widthNeeded: Double,
                            heightNeeded: Double,
                            frame: Rect?,
                            verticalAlignment: Alignment,
                            horizontalAlignment: Alignment
    ): Rect {
        // A null frame aligns the view inside its own current frame.
        val targetFrame = frame ?: this.frame

        // Example: a frame at left 10 with width 100 and widthNeeded 40, centered, gives left 40
        // and width 40; widthNeeded 150 gives left 10 and width clipped to 100.
        return Rect(
            targetFrame.left + alignSpace(spaceAvailable=targetFrame.width,
                spaceNeeded=widthNeeded, alignment=horizontalAlignment),
            targetFrame.y + alignSpace(spaceAvailable=targetFrame.height,
                spaceNeeded=heightNeeded, alignment=verticalAlignment),
            min(targetFrame.width, widthNeeded),
            min(targetFrame.height, heightNeeded)
        )
    }

    /**
     * Calculate a frame for this view to be drawn.
     *
     * @param sizeNeeded Width and height required for drawing this view
     * @param frame Frame containing this view
     * @param verticalAlignment Vertical placement inside the frame
     * @param horizontalAlignment Horizontal placement inside the frame
     * @return The size and location to be used when rendering this view
     */
    open fun calculateAlignedFrame(sizeNeeded: ViewSize,
                                   frame: Rect? = null,
                                   verticalAlignment: Alignment = Alignment.CENTER,
                                   horizontalAlignment: Alignment = Alignment.CENTER,
    ) : Rect {
        // Both sizes are resolved to absolute amounts before the frame is computed.
        return calculateFrame(
            widthNeeded=sizeNeeded.width.resolve().amount,
            heightNeeded=sizeNeeded.height.resolve().amount,
            frame=frame, verticalAlignment=verticalAlignment, horizontalAlignment=horizontalAlignment)
    }

    /**
     * Returns a new space value that is laid out using a given alignment.
     *
     * @param spaceAvailable Number that represents the available space
     * @param spaceNeeded Number that represents the size of the object to align
     * @param alignment Alignment value
     * @return A new value representing the aligned object's position
     */
    open fun alignSpace(spaceAvailable: Double, spaceNeeded: Double, alignment: Alignment): Double {
        // not enough space left to shift the object
        if(spaceNeeded >= spaceAvailable) {
            // When the object fills or exceeds the space it sits at the start, whatever the
            // alignment.
            return 0.0
        }

        // Example with 100 available and 40 needed: CENTER gives 30, END gives 60, START and BLOCK
        // give 0.
        val placement = when(alignment) {
            // show in the center
            Alignment.CENTER -> ((spaceAvailable - spaceNeeded) / 2)
            // show aligned to the end
            Alignment.END -> spaceAvailable - spaceNeeded
            // show aligned to the start
            Alignment.START, Alignment.BLOCK -> return 0.0
        }

        // Keeps the offset between 0 and spaceAvailable.
        return max(min(spaceAvailable, placement), 0.0)
    }

    /**
     * Returns a new ViewSize that represents the size to be used for rendering this view.
     *
     * This function will check for width and height being set in the layout.
     *
     * @param targetSize ViewSize containing the size of this view's container
     * @return A new ViewSize object that represents the size to be used for rendering
     */
    open fun resolveSize(targetSize: ViewSize): ViewSize {
        // Unlike preferredSize, unset axes take the container's size instead of the default size.
        val width = desiredWidth?.pixels ?: targetSize.width
        val height = desiredHeight?.pixels ?: targetSize.height

        return ViewSize(width, height)
    }

    /**
     * Detaches this view from current layout context.
     *
     * In case this view has a layout context, this view is
     * detached from it and the layout change is reported.
     * Recurses to subviews.
     */
    open fun detachFromLayout() {
        // detachView is followed by attachView on the same layout through notifyLayoutChanged, as
        // long as a layout is still reachable.
        this.layout?.detachView(this)
        notifyLayoutChanged()
        subviews.forEach { it.detachFromLayout() }
    }

    /**
     * The frame is reset while the canvas still exists, since the frame is stored on it.
     */
    open fun reset() {
        frame = Rect.getZero()
        drawing?.clear()
        // The drawing setter calls showInLayout, which still runs against the layout set at this
        // point.
        drawing = null
        // Clears only this view's own layout; a parent's layout is still returned afterwards.
        layout = null

        subviews.forEach {
            it.reset()
        }
    }

    open fun dispatchEvent(event: Event) {
        if (event is TouchEvent && isDisplayable) {
            val prioritySubviews: ArrayList<View> = ArrayList<View>()
            for(subview in subviews) {
                // Hidden subviews and those whose isVisible is false are never touch targets;
                // isVisible is false unless a subclass overrides it.
                if(subview.isHiddenInHierarchy || !subview.isVisible) {

                } else if(subview.frame.distanceTo(event.x, event.y) < 10) {
                    prioritySubviews.add(subview)
                }
            }

            // Subviews containing the touch come first, and among those the later child wins;
            // otherwise the nearest frame wins.
            val selectedSubview = prioritySubviews.sortedWith { subviewA, subviewB ->
                if(subviewA.frame.contains(event.x, event.y)
                    && subviewB.frame.contains(event.x, event.y)
                ) {
                    children.indexOf(subviewA).compareTo(children.indexOf(subviewB)) * -1
                } else if(subviewA.frame.contains(event.x, event.y)) {
                    -1
                } else if(subviewB.frame.contains(event.x, event.y)) {
                    1
                } else {
                    subviewA
                        .frame
                        .distanceTo(event.x, event.y)
                        .compareTo(subviewB.frame.distanceTo(event.x, event.y))
                }
            }.firstOrNull()

            if(null != selectedSubview) {
                // Only the single selected subview gets onTouch, with the point translated into
                // its own frame, e.g. a touch at (50, 30) on a frame at (40, 20) gives (10, 10).
                selectedSubview.onTouch(
                    x=event.x - selectedSubview.frame.left,
                    y=event.y - selectedSubview.frame.y,
                    touchEvent=event)
            }
        }

        // Every event, touch or not, is then passed on recursively to each subview until one marks
        // it consumed; later siblings no longer see it after that.
        if(!event.isConsumed) {
            for(subview in subviews) {
                if(!event.isConsumed) {
                    subview.dispatchEvent(event)
                }
            }
        }
    }

    open fun onTouch(x: Double, y: Double, touchEvent: TouchEvent) {}

    /**
     * Returns the draw [Task] for this view to draw on it's [Canvas].
     *
     * The [Task] returned by this method performs the tasks necessary to
     * display this view onto it's [Canvas]. The task will be awaited in
     * [drawAsync], using the [Canvas] defined in [drawing].
     *
     * @return A single draw job task.
     */
    protected open fun createDrawJob() : Task<Unit> {
        return Task(block = {
            if(backgroundColor != Color.NONE) {
                // Throws if a background color is set while the view has no canvas.
                drawing!!.drawRect(
                    rect=frame,
                    borderColor=Color.NONE,
                    fillColor=backgroundColor
                )
            }
        })
    }

    val layoutContext: BelrivioDevice?
        get() = layout?.getRect()

    /** The canvas this view draws on ([drawing]). */
    fun getCanvas(): Canvas? = drawing
}

// The touch point in screen pixels (calibrated by the device's screen info).
private val TouchEvent.x: Double get() = xTouchLocation

private val TouchEvent.y: Double get() = yTouchLocation
