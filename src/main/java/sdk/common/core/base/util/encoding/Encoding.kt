package sdk.common.core.base.util.encoding

import java.nio.charset.Charset

/** Text encodings for protocol payloads. ISO_8859_1 maps every byte to one character and back. */
enum class Encoding(val charset: Charset) {
    ISO_8859_1(Charsets.ISO_8859_1),
    UTF_8(Charsets.UTF_8);

    companion object {
        fun stringToBytes(text: String, encoding: Encoding): ByteArray = text.toByteArray(encoding.charset)

        fun bytesToString(bytes: ByteArray, encoding: Encoding): String = String(bytes, encoding.charset)
    }
}
