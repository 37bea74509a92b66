package shared.atomic

/** A reference whose value changes only through compareAndSet. */
interface AtomicRef<T> {
    val value: T
    fun compareAndSet(expect: T, update: T): Boolean
}
