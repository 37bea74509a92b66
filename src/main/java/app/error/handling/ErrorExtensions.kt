/*
 * Adds Throwable extensions in function and property forms. Each function forwards to
 * ErrorExtensionsKt, while each property reads ErrorClassifier instead.
 */
@file:JvmName("ErrorExtensions")

package app.error.handling

/**
 * Kotlin forms of the entry points in ErrorExtensionsKt. Callers use both the function and the
 * property forms.
 */

fun Throwable.handle() = ErrorExtensionsKt.handle(this)

/**
 * The JVM name avoids a clash with the extension handle(), which also compiles to a static
 * handle(Throwable).
 */
@JvmName("handleError")
fun handle(throwable: Throwable) = throwable.handle()

fun Throwable.userMessage(): String = ErrorExtensionsKt.userMessage(this)

val Throwable.userMessage: String get() = ErrorClassifier.userMessage(this)

fun Throwable.developerMessage(): String = ErrorExtensionsKt.developerMessage(this)

val Throwable.developerMessage: String get() = ErrorClassifier.developerMessage(this)

fun Throwable.isIgnorable(): Boolean = ErrorExtensionsKt.isIgnorable(this)

/**
 * Without it, the getter would compile to isIgnorable(Throwable) and clash with the function
 * above.
 */
@get:JvmName("isIgnorableProperty")
val Throwable.isIgnorable: Boolean get() = ErrorClassifier.isIgnorable(this)

val Throwable.isUserPresentable: Boolean get() = ErrorClassifier.hasUserMessage(this)

fun getStack(throwable: Throwable): Array<Any> = throwable.getStack()
