/*
 * Wraps a one-argument function as a Kotlin lambda of arity one; the untyped invoke casts its
 * argument to Throwable, forwards it after a null check and returns Unit.
 */
package app.coroutine.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

final class CancelCallbackAdapter extends Lambda implements Function1 {
  final Function1 listener;

  CancelCallbackAdapter(final Function1 listener) {
    super(1);
    this.listener = listener;
  }

  public final void invoke(final Throwable throwable) {
    Intrinsics.checkNotNullParameter(throwable, "it");
    this.listener.invoke(throwable);
  }

  @Override
  public Object invoke(Object obj) {
    // An argument that is not a Throwable fails here with ClassCastException before reaching the
    // listener.
    invoke((Throwable) obj);
    return Unit.INSTANCE;
  }
}
