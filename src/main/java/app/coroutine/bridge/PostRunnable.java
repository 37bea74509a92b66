/*
 * Runnable that invokes a stored no-argument function and drops its result; MainThread uses it to
 * post functions to a Handler.
 */
package app.coroutine.bridge;

import kotlin.jvm.functions.Function0;

final class PostRunnable implements Runnable {
  final Function0 action;

  PostRunnable(final Function0 action) {
    this.action = action;
  }

  @Override
  public final void run() {
    action.invoke();
  }
}
