/*
 * Cancellation cause for timeouts. The no-argument constructor passes mask 1 to the defaulting
 * constructor, which swaps in the message "Timeout Occurred" and then calls the main constructor.
 */
package app.coroutine.bridge;

import ble.exception.CancellationCause;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class TimeoutException extends CancellationCause {
  public TimeoutException(final String str) {
    super(str, null);
    Intrinsics.checkNotNullParameter(str, "message");
  }

  public TimeoutException(final String str, final int mask, final DefaultConstructorMarker marker) {
    this((mask & 1) != 0 ? "Timeout Occurred" : str);
  }

  public TimeoutException() {
    this(null, 1, null);
  }
}
