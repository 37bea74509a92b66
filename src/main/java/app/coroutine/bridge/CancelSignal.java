/*
 * One-shot cancellation flag that keeps the first cause and notifies registered listeners. cancel
 * stores the cause atomically, and only the caller that stores it calls each listener; a
 * listener's failure goes to handle, so the remaining listeners are still called. addListener and
 * the callback variants register listeners and return a Subscription that unregisters them. A
 * listener added after cancellation is called at once with the stored cause. rethrowIfCancelled
 * and its two aliases throw the stored cause without declaring it.
 */
package app.coroutine.bridge;

import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import app.atomic.AtomicReferences;
import app.error.handling.ErrorExtensionsKt;
import shared.atomic.AtomicRef;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class CancelSignal {
  private ArrayList<CancelListener> listeners = new ArrayList<CancelListener>();

  private AtomicRef<Throwable> cause = AtomicReferences.newAtomicReference(null);

  /**
   * Mask bit 1 set means the caller gave no cause, so a CancellationException with the message
   * "Cancelled" is used; obj is ignored.
   */
  public static void cancel$default(CancelSignal cancelSignal, Throwable throwable, int i, Object obj) {

    if ((i & 1) != 0) {
      throwable = new CancellationException("Cancelled");
    }
    cancelSignal.cancel(throwable);
  }

  public final void cancel() {
    cancel(new CancellationException("Cancelled"));
  }

  public final void cancel(final Throwable cancellationException) {

    Intrinsics.checkNotNullParameter(cancellationException, "cancellationException");

    // compareAndSet keeps the first stored cause when two callers pass the check together, and
    // only that caller notifies the listeners.
    if (!isCancelled() && cause.compareAndSet(null, cancellationException)) {
      // Loops over a copy, so a listener that adds or closes a subscription while being notified
      // cannot trigger a ConcurrentModificationException.
      for (final CancelListener cancelListener : CollectionsKt.toList(listeners)) {
        try {
          cancelListener.onCancel(cancellationException);
        } catch (Throwable e) {
          ErrorExtensionsKt.handle(e);
        }
      }
    }
  }

  public final boolean isCancelled() {

    return cause.getValue() != null;
  }

  public final Subscription addListener(CancelListener listener) {

    Intrinsics.checkNotNullParameter(listener, "listener");

    // When already cancelled, the new listener is called before it is added, and any exception it
    // throws reaches the caller instead of going to handle.
    if (isCancelled()) {
      Throwable value = cause.getValue();
      Intrinsics.checkNotNull(value);
      listener.onCancel(value);
    }
    listeners.add(listener);

    // Closing the returned Subscription removes the first list entry equal to this listener.
    return () -> listeners.remove(listener);
  }

  public final Subscription addCallback(Function1<? super Throwable, Unit> listener) {

    Intrinsics.checkNotNullParameter(listener, "listener");
    // Wraps the function twice: the adapter types it as a lambda, and the companion turns that
    // lambda into a CallbackCancelListener.
    return addListener(CancelListener.COMPANION.create(new CancelCallbackAdapter(listener)));
  }

  public final Subscription onCancel(Function1<? super Throwable, Unit> listener) {
    return addCallback(listener);
  }

  public final void throwIfCancelled() {
    rethrowIfCancelled();
  }

  public final void throwIfCancellationRequested() {
    rethrowIfCancelled();
  }

  public final void rethrowIfCancelled() {

    if (isCancelled()) {
      Throwable value = cause.getValue();
      Intrinsics.checkNotNull(value);
      // sneakyThrow throws by itself, so this outer throw is never reached; it only lets the
      // method end without a return value, and checked causes escape undeclared.
      throw sneakyThrow(value);
    }
  }

  // Rethrows any throwable without declaring it as checked.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
