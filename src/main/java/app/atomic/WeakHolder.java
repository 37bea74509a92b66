/*
 * Keeps a value only through a WeakReference, so the holder does not keep it reachable. get
 * returns null once the value has been collected.
 */
package app.atomic;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/** Holds a value weakly. */
public final class WeakHolder<T> {

    @NotNull private final WeakReference<T> referent;

    public final T get() {
        return getReferent();
    }

    public final T getReferent() {
        return referent.get();
    }

    public WeakHolder(@NotNull T initial) {
        // A null initial value throws here, before the weak reference is built.
        Intrinsics.checkNotNullParameter(initial, "initial");
        this.referent = new WeakReference<T>(initial);
    }
}
