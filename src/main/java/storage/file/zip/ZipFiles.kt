package storage.file.zip

import storage.file.HexFile
import java.io.FileNotFoundException
import java.util.zip.ZipInputStream

/**
 * Opens this file as a zip archive and runs [block] with the archive as a directory of its entries.
 * With [caseSensitive] false, entry names are matched ignoring case.
 */
suspend fun <T> HexFile.extract(caseSensitive: Boolean = false, block: suspend (HexFile) -> T): T =
    block(ZipArchive(this, caseSensitive))

private class ZipArchive(private val archive: HexFile, private val caseSensitive: Boolean) : HexFile() {
    private val files = LinkedHashMap<String, ByteArray>()

    init {
        ZipInputStream(archive.readBytes().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.filterNot { it.isDirectory }.forEach {
                files[it.name.trimStart('/')] = zip.readBytes()
            }
        }
    }

    override val absolutePath: String
        get() = archive.absolutePath

    override fun exists() = true

    override fun readBytes() = archive.readBytes()

    override fun entry(name: String): HexFile {
        val key = files.keys.firstOrNull { it == name || (!caseSensitive && it.equals(name, ignoreCase = true)) }
        return ZipEntry("$absolutePath/$name", key?.let { files[it] })
    }

    override fun fileNames() = files.keys.filter { '/' !in it }
}

/** One entry of an opened archive, held in memory; [data] is null when the archive has no such entry. */
private class ZipEntry(override val absolutePath: String, private val data: ByteArray?) : HexFile() {
    override fun exists() = data != null

    override fun readBytes() = data ?: throw FileNotFoundException(absolutePath)

    override fun entry(name: String): HexFile = ZipEntry("$absolutePath/$name", null)

    override fun fileNames() = emptyList<String>()
}
