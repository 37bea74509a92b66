/*
 * Generic single-method callback that takes an event of type D; its companion has no methods.
 */
package app.coroutine.bridge;

public interface Listener<D> {
  Companion COMPANION = Companion.INSTANCE;

  void onEvent(final D event);

  final class Companion {
    static final Companion INSTANCE = new Companion();

    private Companion() {
    }
  }
}
