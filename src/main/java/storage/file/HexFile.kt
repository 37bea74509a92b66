package storage.file

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asFlow
import java.io.File

/**
 * A file of the SDK: a local file ([sdk.storage.vfs.file.local.LocalFiles.fromPath]) or an entry of a
 * zip archive opened with [storage.file.zip.extract]. An opened archive is read into memory whole, so
 * its entries stay readable after the extract block has ended.
 */
abstract class HexFile {
    /** The path of a local file, or the archive's path and the entry name for a zip entry. */
    abstract val absolutePath: String

    abstract fun exists(): Boolean

    abstract fun readBytes(): ByteArray

    fun read(): ByteArray = readBytes()

    /** The file [name] inside this directory or opened archive. */
    abstract fun entry(name: String): HexFile

    /** The names of the files directly inside this directory or opened archive. */
    abstract fun fileNames(): List<String>

    fun entries(): Flow<HexFile> = fileNames().map { entry(it) }.asFlow()

    override fun toString(): String = absolutePath
}

/** The last segment of the path. */
fun HexFile.fileName(): String = absolutePath.substringAfterLast('/').substringAfterLast(File.separatorChar)

/** The file name's part after its last dot, or an empty text. */
fun HexFile.extension(): String = fileName().substringAfterLast('.', "")

/** A file of the local file system. */
class LocalFile(private val file: File) : HexFile() {
    override val absolutePath: String
        get() = file.absolutePath

    override fun exists() = file.exists()

    override fun readBytes() = file.readBytes()

    override fun entry(name: String): HexFile = LocalFile(File(file, name))

    override fun fileNames() = file.list()?.sorted().orEmpty()
}
