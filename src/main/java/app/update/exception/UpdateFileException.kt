package app.update.exception

import app.firmware.protocol.ProtocolException

/** An update package whose info cannot be parsed; a release skips such packages. */
class UpdateFileException(fileName: String) : ProtocolException(fileName, "Update package $fileName cannot be parsed.")
