/*
 * Each function forwards unchanged to the same-named SizeKt helper; percent accepts only an Int.
 */
package com.belrivio.core.shared.layout.canvas

// Kotlin forms of the SizeKt helpers: pixels(20.0), 20.pixels, 20.pixels().

fun points(value: Int): Size = SizeKt.points(value)

fun points(value: Double): Size = SizeKt.points(value)

fun percent(value: Int): Size = SizeKt.percent(value)

fun pixels(value: Int): Size = SizeKt.pixels(value)

fun pixels(value: Double): Size = SizeKt.pixels(value)

val Int.pixels: Size get() = SizeKt.pixels(this)

val Double.pixels: Size get() = SizeKt.pixels(this)

/**
 * The JvmName keeps these from clashing with top-level pixels(Int) and pixels(Double), which
 * compile to identical static signatures.
 */
@JvmName("intPixels")
fun Int.pixels(): Size = SizeKt.pixels(this)

@JvmName("doublePixels")
fun Double.pixels(): Size = SizeKt.pixels(this)
