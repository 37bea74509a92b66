package app.firmware

/** Splits the hex text of an update into the chunks sent one by one. */
object PackageSplitter {
    /** Chunks of [size] characters; the last one may be shorter. */
    fun split(text: String, size: Int): List<String> = text.chunked(size)
}
