package app.collections.sync

import java.util.Collections
import java.util.LinkedList

/**
 * Every member synchronizes on the backing list, so calls from different threads never interleave
 * inside it.
 */
class SyncReadOnlyList<T> : Collection<T> {
    private var items: LinkedList<T> = LinkedList()
    override val size: Int
        get() = synchronized(items) {
            items.size
        }

    fun addLocked(o: T) {
        synchronized(items) {
            items.add(o)
        }
    }

    fun clear() {
        synchronized(items) {
            items.clear()
        }
    }

    override fun iterator(): Iterator<T> {
        synchronized(items) {
            // The unmodifiable wrapper makes the iterator reject remove(), and traversal walks a
            // copy taken under the lock, so later changes do not disturb it.
            return (Collections.unmodifiableList(ArrayList(items))).iterator();
        }
    }

    override fun contains(element: T): Boolean {
        return synchronized(items) {
            items.contains(element)
        }
    }

    override fun isEmpty(): Boolean {
        return synchronized(items) {
            items.isEmpty()
        }
    }

    override fun containsAll(elements: Collection<T>): Boolean {
        return synchronized(items) {
            items.containsAll(elements)
        }
    }

    fun join(separator: String): String {
        return synchronized(items) {
            items.joinToString(separator)
        }
    }

    // Drops elements from the front until at most i remain.
    fun trimTo(i: Int) {
        synchronized(items) {
            // With i of 0 or less every element goes; 5 items trimmed to 3 pops the two oldest.
            while (items.size > i) {
                items.pop()
            }
        }
    }
}
