/*
 * Callback that closes the captured subscription when invoked; its argument is cast to Throwable
 * and otherwise ignored, and Unit is returned.
 */
package protocol;

import app.coroutine.bridge.Subscription;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class CloseStreamHandler extends Lambda implements Function1 {
    final Subscription $subscription;

    CloseStreamHandler(Subscription subscription) {
        super(1);
        this.$subscription = subscription;
    }

    public final void onError(Throwable th) {
        this.$subscription.close();
    }

    @Override
    public Object invoke(Object p1) {
        onError((Throwable) p1);
        return Unit.INSTANCE;
    }
}
