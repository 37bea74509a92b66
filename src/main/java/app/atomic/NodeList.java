/*
 * Concrete AtomicLinkedList that supplies, through its protected overrides, the head, tail and
 * size references and a node factory. Every reference is built by AtomicReferences, so
 * compare-and-set on it is synchronized. A new list starts with null head and tail and a size of
 * zero. Each node keeps its next link in its own atomic reference.
 */
package app.atomic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import shared.atomic.AtomicRef;

public final class NodeList<T>  extends AtomicLinkedList<T> {
    @NotNull
    private final AtomicRef<AtomicLinkedList<T>.Node> head= AtomicReferences.newAtomicReference(null);

    @NotNull
    private final AtomicRef<AtomicLinkedList<T>.Node> tail = AtomicReferences.newAtomicReference(null);

    @NotNull
    private final AtomicRef<Integer> size = AtomicReferences.newAtomicReference(0);

    @NotNull
    @Override
    protected AtomicRef<AtomicLinkedList<T>.Node> getHead() {
        return head;
    }

    @NotNull
    @Override
    protected AtomicLinkedList<T>.Node createNode(T t, @Nullable AtomicLinkedList<T>.Node next) {
        // Needs this.new because AtomicNode is an inner class bound to this list instance.
        return this.new AtomicNode(t, next);
    }

    @NotNull
    @Override
    protected AtomicRef<AtomicLinkedList<T>.Node> getTail() {
        return tail;
    }

    @NotNull
    @Override
    protected AtomicRef<Integer> getSizeRef() {
        return size;
    }

    public final class AtomicNode extends AtomicLinkedList<T>.Node {
        @NotNull private final AtomicRef<AtomicLinkedList<T>.Node> nextRef;

        public AtomicNode(T value, @Nullable AtomicLinkedList<T>.Node next) {
            super(value, next);
            // The next node goes both to the base Node constructor and into a fresh atomic
            // reference, and getNextRef returns the atomic one.
            this.nextRef = AtomicReferences.newAtomicReference(next);
        }

        @NotNull
        @Override
        protected AtomicRef<AtomicLinkedList<T>.Node> getNextRef() {
            return nextRef;
        }
    }
}
