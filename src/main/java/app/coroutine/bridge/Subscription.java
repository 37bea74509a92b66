/*
 * Closeable handle for undoing a registration. close is redeclared without IOException, so callers
 * need no catch. The companion's create wraps a function as an ActionSubscription.
 */
package app.coroutine.bridge;

import java.io.Closeable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public interface Subscription extends Closeable {
  Companion COMPANION = Companion.INSTANCE;

  @Override
  void close();

  final class Companion {
    static final Companion INSTANCE = new Companion();

    private Companion() {
    }

    public final Subscription create(final Function0<Unit> callback) {

      Intrinsics.checkNotNullParameter(callback, "callback");
      return new ActionSubscription(callback);
    }
  }
}
