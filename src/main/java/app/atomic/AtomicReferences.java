/*
 * Factory that backs each new atomic reference with a SynchronizedAtomicRef holding the given
 * initial value.
 */
package app.atomic;

import shared.atomic.AtomicRef;

public final class AtomicReferences {

    public static final <T> AtomicRef<T> newAtomicReference(T val) {
        return new SynchronizedAtomicRef<T>(val);
    }
}
