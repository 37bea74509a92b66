package sdk.storage.vfs.file.local

import storage.file.HexFile
import storage.file.LocalFile
import java.io.File

/** Opens files of the local file system. */
object LocalFiles {
    fun fromPath(path: String): HexFile = LocalFile(File(path))
}
