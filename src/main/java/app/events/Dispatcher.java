/*
 * Defines a dispatcher whose only abstract method, post, takes a Runnable. runDeferred adapts a
 * Kotlin no-argument function by wrapping it in a Runnable and handing that to post.
 */
package app.events;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/**
 * Runs posted actions.
 */
public interface Dispatcher {

    public final class DispatcherUtil {
        public static void postAction(Dispatcher $this, @NotNull final Function0<Unit> runnable) {
            Intrinsics.checkNotNullParameter(runnable, "runnable");
            // The wrapper calls invoke only when the dispatcher runs it, so the timing and the
            // thread are whatever post decides.
            $this.post(new java.lang.Runnable() {
                @Override
                public final void run() {
                    runnable.invoke();
                }
            });
        }
    }

    void post(Runnable runnable);

    /**
     * Runs the Kotlin function through post.
     */
    default void runDeferred(@NotNull Function0<Unit> runnable) {
        DispatcherUtil.postAction(this, runnable);
    }
}
