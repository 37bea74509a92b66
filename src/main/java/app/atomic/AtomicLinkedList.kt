/*
 * Keeps a singly linked list of Node objects behind a read-only Collection view, with head, tail
 * and sizeRef held in atomic references. Writes go through insertAt under the coroutine mutex,
 * which replaces the head, extends from tail, or walks node by node with Node.insertAt; append
 * reuses it with the lock already held. contains, containsAll, findFirst and iteration walk the
 * nextRef chain from head without taking the mutex.
 */
package app.atomic

import kotlinx.coroutines.runBlocking
import app.atomic.AtomicReferences.newAtomicReference
import shared.atomic.AtomicRef
import java.util.ConcurrentModificationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Suppress("unchecked_cast")
open class AtomicLinkedList<T : Any?> : Collection<T> {
    override val size: Int get() = sizeRef.value
    companion object {
        private val className: String = AtomicLinkedList::class.simpleName!!
    }

    // Runs fn directly when the caller already holds the mutex, otherwise blocks until it is acquired.
    protected fun <R> runBlockWithMutex(
        isLocked: Boolean = false,
        fn: () -> R,
    ): R {
        // Mutex is not reentrant, so a caller already inside withLock must pass isLocked = true,
        // or the nested withLock would suspend forever.
        return if (isLocked) {
            fn()
        } else
            runBlocking {
                mutex.withLock {
                    fn()
                }
            }
    }

    open inner class Node(private val value: T, nextRef: Node?) {
        protected open val nextRef: AtomicRef<Node?> = newAtomicReference(nextRef)

        /**
         * Tries to attach a new node where nextRef is null; if that fails it recurses into the
         * next node, so it ends at the list end and returns the node it created.
         */
        fun appendValue(value2: T): Node {
            return if (!nextRef.compareAndSet(null, createNode(value2, null)))
                nextRef.value!!.appendValue(value2)
            else
                nextRef.value!!
        }

        fun insertAt(i: Int, value2: T) {
            if (i <= 0)
                throw IllegalArgumentException("Index $i should not be passed to AtomicNode add.")
            // Index counts from this node: with i = 1 the new node goes right after this one and
            // takes over the old next node, so head.insertAt(2, x) on a, b, c recurses once and
            // gives a, b, x, c.
            if (i == 1)
                nextRef.compareAndSet(nextRef.value, createNode(value2, nextRef.value))
            else
                nextRef.value?.insertAt(i - 1, value2) ?: throw IndexOutOfBoundsException("Index not found")
        }

        fun containsValue(value: T): Boolean {
            return if (this.value == value) true else nextNode?.containsValue(value) ?: false
        }

        /**
         * Removes each element equal to this node's value and passes the rest down, returning true
         * once nothing remains; for elements [a, b] over nodes a, b the list shrinks to [b], then
         * to empty.
         */
        fun containsAllValues(elements: Collection<T>): Boolean {
            val list = ArrayList<T>()
            elements.forEach { value2 ->
                if (value2 != value) {
                    list.add(value2)
                }
            }
            return when {
                list.isNotEmpty() -> {
                    nextNode?.containsAllValues(list) ?: list.isEmpty()
                }
                else -> true
            }
        }

        fun findValue(predicate: (T) -> Boolean): T? {
            return if (predicate(value)) value else nextNode?.findValue(predicate)
        }

        val nodeValue: T
            get() = value
        val nextNode: Node?
            get() = nextRef.value
    }

    protected open fun createNode(value: T, next: Node? = null): Node {
        return Node(value, next)
    }

    open inner class NodeIterator(private val list: AtomicLinkedList<T>) : Iterator<T> {
        private val cursor: AtomicRef<Node?> = newAtomicReference(null)

        init {
            cursor.compareAndSet(null, list.head.value as? Node)
        }

        override fun hasNext(): Boolean {
            return cursor.value != null
        }

        override fun next(): T {
            val next: Node = cursor.value!!
            cursor.compareAndSet(next, cursor.value?.nextNode)
            return next.nodeValue
        }
    }

    protected open val head: AtomicRef<Node?> = newAtomicReference(null)
    protected open val tail: AtomicRef<Node?> = newAtomicReference(null)
    protected open val sizeRef: AtomicRef<Int> = newAtomicReference(0)
    val mutex = Mutex()

    override fun iterator(): Iterator<T> {
        return NodeIterator(this)
    }

    fun findFirst(predicate: (t: T) -> Boolean): T? {
        return head.value?.findValue(predicate)
    }

    fun insertAt(index: Int, value: T, isLocked: Boolean = false): Int = runBlockWithMutex(isLocked) {
        // Index 0 is checked before size, so appending to an empty list (size 0) takes the head
        // path and never reaches tail.value!! with no nodes; tail is set there only when it was
        // null.
        when {
            index == 0 -> {
                val nextV = head.value
                if (!head.compareAndSet(nextV, createNode(value, head.value)))
                    throw ConcurrentModificationException("Value of ${head.value} is not okay")
                tail.compareAndSet(null, head.value!!)
            }
            index == size -> {
                val nextTail = tail.value!!
                val v = tail.value!!.appendValue(value)
                tail.compareAndSet(nextTail, v)
            }
            else -> {
                head.value?.insertAt(index, value) ?: throw IndexOutOfBoundsException("Index $index out of bounds")
            }
        }
        // Returns the new size, e.g. 3 after adding to a two-element list.
        sizeRef.incrementAndGet()
    }

    fun append(value: T, isLocked: Boolean = false): Int {
        return runBlockWithMutex(isLocked) {
            // Passes true because this block already holds the mutex.
            insertAt(size, value, true)
        }
    }

    override fun isEmpty(): Boolean {
        return runBlockWithMutex(false) {
            head.value == null
        }
    }

    override fun containsAll(elements: Collection<T>): Boolean {
        return head.value?.containsAllValues(elements) ?: elements.isEmpty()
    }

    override fun contains(element: T): Boolean {
        return head.value?.containsValue(element) ?: false
    }

}
