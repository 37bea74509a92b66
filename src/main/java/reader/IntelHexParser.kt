package reader

/**
 * Reads Intel HEX text record by record (`:LLAAAATT<data>CC`): data records (00) go to the
 * listener with their full address, extended segment (02) and linear (04) address records move
 * the base address, and the end-of-file record (01) ends the parse.
 */
class IntelHexParser(private val input: String) {
    interface DataListener {
        fun data(address: Long, data: ByteArray)
        fun eof()
    }

    private var listener: DataListener? = null

    fun setDataListener(listener: DataListener) {
        this.listener = listener
    }

    fun parse() {
        var base = 0L
        input.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { index, line ->
            if (!line.startsWith(":") || line.length < 11 || line.length % 2 == 0) throw IllegalArgumentException("Invalid HEX record in line ${index + 1}")
            val bytes = ByteArray((line.length - 1) / 2) { line.substring(1 + 2 * it, 3 + 2 * it).toInt(16).toByte() }
            val length = bytes[0].toInt() and 0xFF
            if (bytes.size != length + 5) throw IllegalArgumentException("Wrong record length in line ${index + 1}")
            if (bytes.sumOf { it.toInt() and 0xFF } and 0xFF != 0) throw IllegalArgumentException("Wrong checksum in line ${index + 1}")
            val offset = ((bytes[1].toInt() and 0xFF) shl 8) or (bytes[2].toInt() and 0xFF)
            val data = bytes.copyOfRange(4, 4 + length)
            val value = data.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }
            when (bytes[3].toInt()) {
                0 -> listener?.data(base + offset, data)
                1 -> {
                    listener?.eof()
                    return
                }
                2 -> base = value shl 4
                4 -> base = value shl 16
            }
        }
    }
}
