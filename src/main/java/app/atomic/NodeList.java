package app.atomic;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import shared.atomic.AtomicRef;

/**
 * Supplies the head, tail and size references to the base list. The list starts empty, with null
 * head and tail and size 0.
 */
public final class NodeList<T>  extends AtomicLinkedList<T> {
    @NotNull
    private final AtomicRef<AtomicLinkedList<T>.Node<T>> head= AtomicReferences.newAtomicReference(null);

    @NotNull
    private final AtomicRef<AtomicLinkedList<T>.Node<T>> tail = AtomicReferences.newAtomicReference(null);

    @NotNull
    private final AtomicRef<Integer> size = AtomicReferences.newAtomicReference(0);

    @NotNull
    @Override
    protected AtomicRef<AtomicLinkedList<T>.Node<T>> getHead() {
        return head;
    }

    @NotNull
    @Override
    protected <T> AtomicLinkedList<T>.Node<T> createNode(T t, @Nullable AtomicLinkedList<T>.Node<T> next) {
        return this.new AtomicNode<T>(t, next);
    }

    @NotNull
    @Override
    protected AtomicRef<AtomicLinkedList<T>.Node<T>> getTail() {
        return tail;
    }

    @NotNull
    @Override
    protected AtomicRef<Integer> getSizeRef() {
        return size;
    }

    /**
     * Each node keeps its successor in its own atomic reference, starting at the next node given.
     * getNextRef exposes that reference to the base class.
     */
    public final class AtomicNode<T> extends AtomicLinkedList<T>.Node<T> {
        @NotNull private final AtomicRef<AtomicLinkedList<T>.Node<T>> nextRef;

        public AtomicNode(T value, @Nullable AtomicLinkedList<T>.Node<T> next) {
            super(value, next);
            this.nextRef = AtomicReferences.newAtomicReference(next);
        }

        @NotNull
        @Override
        protected AtomicRef<AtomicLinkedList<T>.Node<T>> getNextRef() {
            return nextRef;
        }
    }
}
