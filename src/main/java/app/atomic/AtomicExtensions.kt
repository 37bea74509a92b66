@file:JvmName("AtomicListExtensions")

package app.atomic

import shared.atomic.AtomicRef

/** Kotlin extension forms of the Java helpers in this package. */
fun AtomicRef<Int>.incrementAndGet(): Int = AtomicExtensionsKt.incrementAndGet(this)

fun <T> MutableList<T>.trimToMax(num: Int) = ListExtensionsKt.trimToMax(this, num)
