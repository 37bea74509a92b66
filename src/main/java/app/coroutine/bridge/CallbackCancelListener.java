/*
 * Adapts a one-argument function into a CancelListener: onCancel throws if the cause is null, then
 * hands the cause to the function.
 */
package app.coroutine.bridge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CallbackCancelListener implements CancelListener {
  final Function1 callback;

  CallbackCancelListener(final Function1 callback) {

    this.callback = callback;
  }

  @Override
  public void onCancel(final Throwable cancellationException) {

    Intrinsics.checkNotNullParameter(cancellationException, "cancellationException");
    callback.invoke(cancellationException);
  }
}
