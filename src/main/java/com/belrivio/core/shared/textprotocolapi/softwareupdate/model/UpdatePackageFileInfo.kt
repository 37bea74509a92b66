/*
 * Describes one file of an update package and checks it against the versions a device reports.
 * compareVersion picks the installed version whose update type matches the type string and
 * compares the package version with it. The two requirement checks pass the device versions to the
 * optional UpdateFileRequirements and return its issues. The remaining one-line members forward to
 * those three methods under other names.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import ble.exception.SimpleException
import com.belrivio.core.shared.util.Version
import device.protocol.DeviceVersions
import kotlinx.serialization.Serializable

@Serializable
data class UpdatePackageFileInfo(val name: String, val type: String, val file: String, val size: Int, val version: Version, val requirements: UpdateFileRequirements? = null, val softRequirements: UpdateFileRequirements? = null, val readStrategy: String? = null) {
    @Throws(SimpleException::class)
    fun compareVersion(versions: DeviceVersions): Int {
        return when (type) {
            UpdateType.Bootloader.toString() -> version.compareTo(versions.loaderVersion)
            UpdateType.FirmwareMCU.toString() -> version.compareTo(versions.firmwareVersion)
            UpdateType.FirmwareTouch.toString() -> {
                // an installed touch controller version 11 only treats version 10 as newer
                if (versions.touchControllerVersion == Version("11", true)) {
                    if (version == Version("10", true)) {
                        1
                    } else {
                        -1
                    }
                } else {
                    // A device that reports no touch controller version is compared as if it had
                    // Version("0").
                    version.compareTo(versions.touchControllerVersion ?: Version("0"))
                }
            }
            UpdateType.ScriptBLE.toString() -> version.compareTo(versions.bleVersion)
            UpdateType.FirmwareDecoder.toString(),
            UpdateType.LargeDecoderFW.toString() -> version.compareTo(versions.imagerVersion)
            UpdateType.Release.toString() -> throw SimpleException("Should not be called for a release version. Please check sub-packages")
            else -> 0
        }
    }

    fun findRequirementIssues(versions: DeviceVersions): Set<CompatibilityIssue> {
        // No hard requirements gives an empty set, never null.
        return requirements?.findIssues(versions) ?: emptySet()
    }

    fun findSoftRequirementIssues(versions: DeviceVersions): Set<CompatibilityIssue> {
        // The true argument marks every issue found here as soft.
        return softRequirements?.findIssues(versions, true) ?: emptySet()
    }

    // The names the update strategies call these by.
    val fileName: String get() = file
    fun compareVersionTo(versions: DeviceVersions) = compareVersion(versions)
    fun unsupportedBy(versions: DeviceVersions) = findRequirementIssues(versions)
    fun getCompatibilityIssues(versions: DeviceVersions) = findRequirementIssues(versions)
    fun compatibilityIssues(versions: DeviceVersions) = findRequirementIssues(versions)
    fun unmetBy(versions: DeviceVersions) = findSoftRequirementIssues(versions)
    fun getRequirementIssues(versions: DeviceVersions) = findSoftRequirementIssues(versions)
}
