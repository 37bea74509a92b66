package app.error.handling

/**
 * The cast only widens StackTraceElement to Any.
 */
@Suppress("UNCHECKED_CAST")
fun Throwable.getStack(): Array<Any> = stackTrace as Array<Any>

/**
 * Mixed arrays are ignored silently.
 */
fun Throwable.setStack(stack: Array<Any>) {
    // The stack is only applied when every element is a StackTraceElement
    if (stack.all { it is StackTraceElement }) {
        @Suppress("UNCHECKED_CAST")
        stackTrace = stack as Array<StackTraceElement>
    }
}
