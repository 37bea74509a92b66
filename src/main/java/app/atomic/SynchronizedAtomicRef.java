/*
 * Implements AtomicRef over a plain field, with compare-and-set done inside a block synchronized
 * on the instance.
 */
package app.atomic;

import kotlin.jvm.internal.Intrinsics;

import shared.atomic.AtomicRef;

/** Atomic reference whose compare-and-set is synchronized on this instance. */
public class SynchronizedAtomicRef<T> implements AtomicRef<T> {
    private T value;

    public SynchronizedAtomicRef(T value) {
        this.value = value;
    }

    @Override
    public boolean compareAndSet(final T expect, final T update) {
        synchronized (this) {
            // Intrinsics.areEqual is null-safe and uses equals, not identity, so boxed Integers
            // match by value. For example, value 5 with expect 5 stores update and returns true.
            if (Intrinsics.areEqual(getValue(), expect)) {
                setValue(update);
                return true;
            } else {
                return false;
            }
        }
    }

    public void setValue(T update) {
        this.value = update;
    }

    @Override
    public T getValue() {
        return this.value;
    }
}
