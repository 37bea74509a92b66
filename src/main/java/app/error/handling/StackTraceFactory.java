package app.error.handling;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

public final class StackTraceFactory {
  public static final StackTraceFactory INSTANCE = new StackTraceFactory();
  // The name Kotlin callers use.
  public static final StackTraceFactory instance = INSTANCE;

  private StackTraceFactory() {
  }

  public final Object createFrame(final String info) {
    Intrinsics.checkNotNullParameter(info, "info");
    // The text shows where a class name would appear in a printed trace, which marks the join
    // point between the stacks.
    return new StackTraceElement(info, "", "", 0);
  }

  // Current stack without this method's own frame.
  public final Object[] currentStack() {
    Object[] stack = ThrowableStackKt.getStack(new Exception());
    return ArraysKt.copyOfRange(stack, 1, stack.length);
  }
}
