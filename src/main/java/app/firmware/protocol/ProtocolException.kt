package app.firmware.protocol

import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.CompatibilityIssue

/**
 * An update file that cannot be read or installed. A single argument is both the file name and
 * the message; issues lists the unmet requirements of an incompatible package.
 */
open class ProtocolException(
    val fileName: String?,
    message: String? = fileName,
    cause: Throwable? = null,
    val issues: Collection<CompatibilityIssue>? = null,
) : Exception(message, cause)
