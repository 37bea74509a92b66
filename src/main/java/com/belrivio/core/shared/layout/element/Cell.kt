/*
 * Text view that draws its value string with its own font, size, spacing, color, alignment,
 * wrapping, line height and per-side padding, which come from layout attributes or a builder
 * block. Setters that only change appearance call notifyDrawingChanged; wrapMode and lineHeight
 * call notifyLayoutChanged, and a new value asks the parent to lay out again. resolveSize asks
 * TextLayoutKt for a fitting font size and line count to get a height. createDrawJob draws the
 * base view first and then the text inside the padded frame. The companion object registers the
 * class with ElementFactory under its simple name.
 */
package com.belrivio.core.shared.layout.element

import app.coroutine.bridge.Task
import com.belrivio.core.shared.layout.View
import com.belrivio.core.shared.layout.canvas.Color
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.percent
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.canvas.points
import com.belrivio.core.shared.layout.factory.ElementFactory
import com.belrivio.core.shared.layout.factory.LayoutNode
import com.belrivio.core.shared.layout.text.Alignment
import com.belrivio.core.shared.layout.text.FontRegistry
import com.belrivio.core.shared.layout.text.LiberationMonoFont
import com.belrivio.core.shared.layout.text.TextLayout
import com.belrivio.core.shared.layout.text.WrapMode
import com.belrivio.core.shared.layout.text2.TextLayoutKt

open class Cell : View {

    var maxLines: Int? = null
        set(value) {
            // Zero or negative limits are stored as null, so a non-positive limit is never kept;
            // for example, 0 becomes null.
            field = if (value == null || value <= 0) null else value
        }
    var characterSpacing: Size = pixels(1)
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }
    var fontSize: Size = points(17)
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }

    var fontFamily : TextLayout
        get() {
            // The stored font is used only as a name key into the drawing's font families; an
            // unknown name falls back to the first family, and with no drawing a new
            // LiberationMonoFont is returned; first() throws on an empty map.
            return drawing?.fontFamilies?.let {
                it[fontFamilyField.name] ?: it.values.first()
            } ?: LiberationMonoFont()
        }
        set(value) {
            if (fontFamilyField != value) {
                fontFamilyField = value
                notifyDrawingChanged()
            }
        }
    private var fontFamilyField : TextLayout = LiberationMonoFont()
    var textColor: Color = Color.BLACK
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }
    var horizontalAlignment: Alignment = Alignment.START
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }
    var verticalAlignment: Alignment = Alignment.START
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }

    /**
     * Wrapping changes how many lines the text needs and so the resolved height, which is why a
     * layout pass is requested rather than only a redraw.
     */
    var wrapMode: WrapMode = WrapMode.NO_WRAP
        set(value) {
            if (field != value) {
                field = value
                notifyLayoutChanged()
            }
        }

    var lineHeight: Size = percent(110)
        set(value) {
            if (field != value) {
                field = value
                notifyLayoutChanged()
            } }
    private var padding: Size = pixels(0.0)
    var paddingLeft : Size = pixels(0.0)
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }
    var paddingRight : Size = pixels(0.0)
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }
    var paddingBottom : Size = pixels(0.0)
        set(value) {
            if (field != value) {
                field = value
                notifyDrawingChanged()
            }
        }
    var paddingTop : Size = pixels(0.0)
        set(value) { if (field != value) {
            field = value
            notifyDrawingChanged()
        } }


    constructor() : super()

    constructor(attributes : Map<String, String>, subviews: Iterable<LayoutNode>, value: String)
    : super(attributes, subviews, value) {
        // The shared alignment is applied first, so the more specific horizontalAlignment and
        // verticalAlignment attributes below can override it; without them each keeps the current
        // value.
        attributes["alignment"]?.let {
            horizontalAlignment = Alignment.fromString(it)
            verticalAlignment = Alignment.fromString(it) }
        // A bare number is read as points, because PT is passed as the default unit.
        fontSize = attributes["fontSize"]?.let { Size.Parser.parse(it, Size.SizeUnit.PT) } ?: points(17)
        fontFamily = FontRegistry.instance.findFont(attributes["fontFamily"]) ?: LiberationMonoFont()
        characterSpacing = attributes["characterSpacing"]?.let { Size.Parser.tryParse(it) } ?: pixels(1)
        textColor = Color.fromString(attributes["textColor"]) ?: Color.BLACK
        horizontalAlignment = attributes["horizontalAlignment"]?.let { Alignment.fromString(it) } ?: this.horizontalAlignment
        verticalAlignment = attributes["verticalAlignment"]?.let { Alignment.fromString(it) } ?: this.verticalAlignment
        wrapMode = when(attributes["wrapMode"]?.uppercase()) {
            "WRAP" -> WrapMode.WRAP
            else -> this.wrapMode
        }
        lineHeight = attributes["lineHeight"]?.let {  Size.Parser.tryParse(it) } ?: percent(110)
        // With no attribute the limit is 1 line; a non-integer string throws
        // NumberFormatException, and "0" is turned into null by the setter.
        maxLines = attributes["maxLines"]?.toInt() ?: 1
        // All four sides are set from padding first, and any per-side attributes that follow
        // override just that side.
        setPadding(attributes["padding"]?.let { Size.Parser.tryParse(it)} ?: pixels(0.0))
        attributes["paddingLeft"]?.let { paddingLeft = Size.Parser.parse(it) }
        attributes["paddingRight"]?.let { paddingRight = Size.Parser.parse(it) }
        attributes["paddingTop"]?.let { paddingTop = Size.Parser.parse(it) }
        attributes["paddingBottom"]?.let { paddingBottom = Size.Parser.parse(it) }

        // bigText only takes effect when no explicit fontSize is given; for example,
        // bigText="true" alone yields 34 pt.
        if(attributes["fontSize"] == null) {
            attributes["bigText"]?.let { if(it.toBoolean()) {
                fontSize = points(34)
            } }
        }
    }

    /**
     * Unlike the attribute constructor, this one keeps the declared defaults, so maxLines stays
     * null until the block sets it.
     */
    constructor(init: Cell.() -> Unit) : super() {
        init()
    }



    override var value : String
        get() = super.value
        set(value) { if (super.value != value) {
            super.value = value
            // Only the parent is asked for a new layout, since new text can change the size this
            // cell reports; with no parent nothing is notified.
            parent?.notifyLayoutChanged()
        } }


    override fun resolveSize(targetSize: ViewSize): ViewSize {
        // A desired width or height always wins over the target; only a missing height is computed
        // from the text.
        val width = desiredWidth?.let { pixels(it) } ?: targetSize.width

        var height = desiredHeight?.let { pixels(it) }
        if (height == null) {
            // Wir verwenden den breitenbeschreibenden Wert nur dann, wenn die Schriftgröße auf auto steht.
            // Bei einer festen Schriftgröße nehmen wir den Größenoptimalsten Wert.
            val innerSize = ViewSize(targetSize.width,
                if (fontSize == Size.Parser.autoSize()) Size.Parser.autoSize()
                else targetSize.height
            ).removePadding(paddingLeft, paddingTop, paddingRight, paddingBottom)

            // The font size that fits the padded space is found first, and the line count is then
            // taken at that size across the full target width.
            val size = TextLayoutKt.cellFontSizeForSpace(this, value, innerSize, fontFamily, fontSize, wrapMode, characterSpacing, maxLines, lineHeight)
            val lineNumbers = TextLayoutKt.cellLinesForSpace(this, value, targetSize.width.toPx().amount, fontFamily, size, wrapMode, characterSpacing, maxLines).size

            // For example, with 3 lines, a line height resolving to 22 px and 4 px top and bottom
            // padding, the height is 3 × 22 + 8 = 74 px.
            height = pixels(lineNumbers * lineHeight.toPx(size).amount)
                .plus(paddingTop)
                .plus(paddingBottom)
        }

        return ViewSize(width, height)
    }

    override fun createDrawJob() : Task<Unit> {
        return Task {
            // The base draw job is awaited first, so the text is drawn over whatever it paints.
            super.createDrawJob().await()
            TextLayoutKt.cellDrawTextInFrame(this@Cell, value, frame.applyPadding(paddingLeft, paddingTop, paddingRight, paddingBottom), fontFamily, fontSize,
                wrapMode, characterSpacing, maxLines, lineHeight, verticalAlignment, horizontalAlignment, textColor)
        }
    }


    companion object {
        init {
            // The registration runs only once the Cell class is initialized, so the factory cannot
            // create Cells before Cell is first used.
            ElementFactory.instance.registerClass(Cell::class.simpleName!!, ::Cell)
        }

        private val TAG : String = Cell::class.simpleName!!

        fun Tag() : String {
            return this.TAG
        }
    }


    /**
     * Each side setter can call notifyDrawingChanged, so one call may trigger up to four
     * notifications.
     */
    fun setPadding(value: Size) {
        padding = value
        paddingTop = value
        paddingBottom = value
        paddingLeft = value
        paddingRight = value

    }


    /* leave it public */
    override val defaultSize: ViewSize get() {
        // An auto font size takes the family's first listed size; otherwise the size is resolved
        // against the layout's rect, and layout!! throws if no layout is attached. The height is
        // one line plus vertical padding, and the width stays auto.
        var size = if (fontSize == Size.Parser.autoSize()) {
            fontFamily.fontSizes.first()
        }
        else {
            fontFamily.resolveSize(fontSize, layout!!.rect)
        }
        return ViewSize(
            Size.Parser.autoSize(),
            lineHeight.toPx(size).plus(paddingTop).plus(paddingBottom)
        )
    }
}
