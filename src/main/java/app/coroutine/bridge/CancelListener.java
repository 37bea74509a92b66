/*
 * Callback interface that receives the cause when a CancelSignal is cancelled; the companion's
 * create wraps a function taking that cause into a CallbackCancelListener.
 */
package app.coroutine.bridge;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public interface CancelListener {
  Companion COMPANION = Companion.INSTANCE;

  void onCancel(Throwable cancellationException);

  final class Companion {
    static final Companion INSTANCE = new Companion();

    private Companion() {
    }

    public final CancelListener create(final Function1<? super Throwable, Unit> callback) {

      Intrinsics.checkNotNullParameter(callback, "callback");
      return new CallbackCancelListener(callback);
    }
  }
}
