package com.belrivio.core.shared.layout.canvas

import ble.exception.ConfigurationException

/**
 * Immutable holder for a pair cardinality/unit, that can be used to scale a
 * value to an absolute length.
 */
class Size(val amount: Double, private val unit: SizeUnit) : Comparable<Size> {

    constructor(amount: Int, unit: SizeUnit) : this(amount.toDouble(), unit)

    val numericValue
        get() = takeUnless { unit == SizeUnit.AUTO }?.toPx()?.amount

    /** The amount, read from Java as getValue(). */
    val value: Double
        get() = amount

    /** Caller spellings: resolve() = toPx(), relativeTo(base) = toPx(base), pixelValue = numericValue. */
    fun resolve(): Size = toPx()

    fun relativeTo(base: Size): Size = toPx(base)

    val pixelValue: Double?
        get() = numericValue

    /**
     * Subtracts another [size] from this [Size] and returns the
     * result as a new size. Note that for arithmetic consistency the result
     * will always be absolute.
     *
     * If either of the two sizes is [AUTO], the left side will be returned.
     */
    operator fun minus(size: Size): Size =
        if (unit == SizeUnit.AUTO || size.unit == SizeUnit.AUTO) {
            this
        } else {
            Size(numericValue!! - size.numericValue!!, SizeUnit.PX)
        }

    /**
     * Adds another [size] to this [Size] and returns the
     * result as a new size. Note that for arithmetic consistency the result
     * will always be absolute.
     *
     * If either of the two sizes is [AUTO], the left side will be returned.
     */
    operator fun plus(size: Size): Size =
        if (unit == SizeUnit.AUTO || size.unit == SizeUnit.AUTO) {
            this
        } else {
            Size(numericValue!! + size.numericValue!!, SizeUnit.PX)
        }

    /**
     * Compares another [other] with this [Size] and returns -1,0,1 accordingly.
     */
    override operator fun compareTo(other: Size): Int = toPx().amount.compareTo(other.toPx().amount)

    /**
     * Checks for equality with [other].
     */
    override fun equals(other: Any?): Boolean =
        if (this === other) {
            true
        } else if (other !is Size) {
            false
        } else {
            // Sizes are equal when their pixel amounts match, so 6PT equals 8PX, and AUTO equals
            // 0PX because it resolves to zero without a base.
            toPx().amount == other.toPx().amount
        }

    /**
     * Hash code.
     */
    override fun hashCode(): Int = toPx().amount.hashCode()

    /**
     * Converts this size to pixels; auto and percent sizes are resolved against [baseUnit].
     */
    fun toPx(baseUnit: Size? = null): Size {
        return if (unit == SizeUnit.AUTO) {
            // AUTO takes the base's pixel size, or zero when there is no base, so its NaN factor
            // is never multiplied.
            baseUnit?.toPx() ?: pixels(0)
        } else if (baseUnit != null && hasPercentScale()) Size(
            getScale() * amount * baseUnit.toPx().amount,
            SizeUnit.PX
        ) else Size(amount * unit.factor, SizeUnit.PX)
    }

    /**
     * Convert to Pt/bp.
     */
    fun toPt(baseUnit: Size? = null): Size =
        Size(toPx(baseUnit).amount / SizeUnit.PT.factor, SizeUnit.PT)

    /**
     * returns true if this size has a percent scale
     *
     * @return ''true'' if the unit has a scale
     */
    fun hasPercentScale() = unit.scale != null

    fun getScale() = unit.scale ?: 1.0

    override fun toString() =
        if (unit == SizeUnit.AUTO) "AUTO" else "$amount$unit"

    /** SizeUnit enum of commonly used strings. */
    enum class SizeUnit(val factor: Double, private val integral: Boolean = false, val scale: Double? = null) {
        /**
         * One point is 4/3 pixels: 6PT is 8PX, and toPt divides back.
         */
        PT(4.0 / 3.0),
        PX(1.0),
        DOTS(1.0, true),
        /**
         * With a base, percent uses scale, so 50% of 200PX gives 100PX; without a base it converts
         * through factor like any other unit.
         */
        PERCENT(0.45333333333333337, scale = 1.0 / 100.0),
        AUTO(Double.NaN)
    }

    /** Shared sizes and parsing of size descriptions (e.g. 72PX, 6PT, 42). */
    companion object Parser {

        /** Size "auto". */
        val AUTO = Size(Double.NaN, SizeUnit.AUTO)

        val parser: Parser get() = this

        fun autoSize() = AUTO

        fun parseAuto() = AUTO

        /** The full extent of the parent. */
        fun fill() = percent(100)

        private val ZERO = Size(0.0, SizeUnit.PX)

        /** Parse a string into a [Size] instance. */
        fun parse(string: String, defaultUnit: SizeUnit = SizeUnit.PX): Size =
            tryParse(string, defaultUnit) ?: throw ConfigurationException("Could not parse Size $string")

        /** Try to parse a string into a Size. */
        fun tryParse(string: String, defaultUnit: SizeUnit = SizeUnit.PX): Size? {
            // Whitespace and case are ignored, and the shared AUTO instance is returned.
            if (string.trim().lowercase() == "auto") {
                return AUTO
            }
            val parsedString = Regex("""\d+(\.\d+)?""").find(string)
                ?: return null
            val value = parsedString.value.toDouble()
            // The unit is the text after the first number, so "72PX" and "1.5PX" give PX and "42"
            // gives an empty suffix. A suffix that names no unit falls back to defaultUnit.
            val unitString = string.substring(parsedString.range.last() + 1)
                .run { uppercase().let { if (
                            ("%" == it)) SizeUnit.PERCENT.toString() else it } }

            return SizeUnit.values().find { it.name == unitString }?.let {
                Size(value, it)
            } ?: Size(value, defaultUnit)
        }
    }
}

