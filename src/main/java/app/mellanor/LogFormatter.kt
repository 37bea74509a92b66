/*
 * Turns the buffered middleware log lines into one text block under a marker header.
 */
package app.mellanor

object LogFormatter : (ArrayList<String>) -> String {
    override fun invoke(buffer: ArrayList<String>) = "+++MIDDLEWARELOG+++\n" + buffer.joinToString("\n")
}
