/*
 * Provides an increment for an integer atomic reference that does one compare-and-set from the
 * current value to one more, and throws rather than retrying.
 */
package app.atomic;

import java.util.ConcurrentModificationException;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

import shared.atomic.AtomicRef;

public final class AtomicExtensionsKt {
    public static final int incrementAndGet(@NotNull AtomicRef<Integer> receiver) {
        Intrinsics.checkNotNullParameter(receiver, "$this$incrementAndGet");
        // When the compare fails, for example because another writer changed the value first, a
        // ConcurrentModificationException is thrown.
        if (!receiver.compareAndSet(receiver.getValue(), receiver.getValue() + 1)) {
            throw new ConcurrentModificationException();
        }
        return receiver.getValue();
    }
}
