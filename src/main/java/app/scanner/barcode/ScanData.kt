package app.scanner.barcode

/** A read barcode: its text and, in developer mode, the supplement code sent in front of it. */
data class ScanData(val barcode: String?, val supplement: Supplement?)

/** The supplement code (2 hex digits) a scanner sends in front of a barcode in developer mode. */
data class Supplement(val code: Int) {
    companion object {
        fun fromCode(code: Int) = Supplement(code)
    }
}
