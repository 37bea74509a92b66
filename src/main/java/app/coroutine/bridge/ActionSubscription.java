/*
 * Wraps a no-argument function as a Subscription; every call to close invokes that function again.
 */
package app.coroutine.bridge;

import kotlin.jvm.functions.Function0;

public final class ActionSubscription implements Subscription {
  final Function0 action;

  ActionSubscription(final Function0 action) {
    this.action = action;
  }

  @Override
  public void close() {
    action.invoke();
  }
}
