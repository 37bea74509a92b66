/*
 * Checks that an iterator of SyncReadOnlyList keeps yielding the elements present when it was
 * created, even after a later addLocked and trimTo(1).
 */
package app.collections.sync

import org.junit.Assert.assertEquals
import org.junit.Test

class SyncReadOnlyListTest {
    @Test
    fun anIteratorGoesOnOverTheElementsItStartedWith() {
        val list = SyncReadOnlyList<String>()
        list.addLocked("a")
        list.addLocked("b")
        val iterator = list.iterator()
        list.addLocked("c")
        list.trimTo(1)
        assertEquals(listOf("a", "b"), iterator.asSequence().toList())
    }
}
