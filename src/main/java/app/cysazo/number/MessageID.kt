package app.cysazo.number

/**
 * A message sequence number, kept modulo [modulo]. An id up to [window] steps ahead (with wrap)
 * counts as newer: compareTo gives -1 when [other] is newer, 1 otherwise, 0 when equal.
 */
class MessageID @JvmOverloads constructor(number: Int, val modulo: Int = 256, val window: Int = 32) : Comparable<MessageID> {
    val number: Int = Math.floorMod(number, modulo)

    /** Two upper-case hex digits. */
    val id: String
        get() = number.toString(16).uppercase().padStart(2, '0')

    override fun compareTo(other: MessageID): Int {
        if (other.number == number) return 0
        val ahead = Math.floorMod(other.number - number, modulo)
        return if (ahead in 1..window) -1 else 1
    }

    override fun equals(other: Any?): Boolean = other is MessageID && other.number == number

    override fun hashCode(): Int = number

    override fun toString(): String = id
}
