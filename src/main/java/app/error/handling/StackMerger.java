package app.error.handling;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class StackMerger {
  // Appends a boundary frame and the other stack to the throwable's own stack.
  public static final void mergeStacks(final Throwable throwable, final Object[] otherStack, final String boundary) {
    Intrinsics.checkNotNullParameter(throwable, "$this$mergeStacks");
    Intrinsics.checkNotNullParameter(otherStack, "otherStack");
    Intrinsics.checkNotNullParameter(boundary, "boundary");
    // The result is the throwable's own frames, then one boundary frame, then otherStack, so the
    // boundary marks where the other stack begins.
    ThrowableStackKt.setStack(throwable, ArraysKt.plus(ArraysKt.plus(ThrowableStackKt.getStack(throwable), StackTraceFactory.INSTANCE.createFrame(boundary)), otherStack));
  }
}
