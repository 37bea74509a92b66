/*
 * Holds optional version constraints that an update file places on device components and on the
 * app's core libraries. findIssues runs each constraint that is present against a version: device
 * values come from DeviceVersions, and library values come from the platform component with the
 * matching package name. Every non-null CompatibilityIssue returned is collected into a set.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.platform.Platform
import device.protocol.DeviceVersions
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every constraint defaults to null, so a requirements object with no entries deserializes and
 * findIssues returns an empty set.
 */
@Serializable
data class UpdateFileRequirements(
    val hardwareVersion: VersionInfoConstraint? = null,
    val protocolVersion: VersionInfoConstraint? = null,
    val firmwareVersion: VersionInfoConstraint? = null,
    val loaderVersion: VersionInfoConstraint? = null,
    val bleVersion: VersionInfoConstraint? = null,
    // Library constraints are keyed by the package name of the library
    @SerialName("com.belrivio.core.shared")
    val sharedApiVersion: VersionInfoConstraint? = null,
    @SerialName("com.belrivio.core.android")
    val androidLibraryVersion: VersionInfoConstraint? = null,
    @SerialName("com.belrivio.core.windows")
    val windowsLibraryVersion: VersionInfoConstraint? = null
) {
    /**
     * isSoft is passed as showIncompatibilityMessage only to the protocol, firmware, loader and
     * BLE checks. The hardware and library checks use checkCompatibility's own default for it.
     */
    fun findIssues(versions: DeviceVersions, isSoft: Boolean = false): Set<CompatibilityIssue> = buildSet {
        // The hardware check is the only one filed under UpdateCategory.HARDWARE, and it passes no
        // updateType.
        hardwareVersion?.checkCompatibility(UpdateCategory.HARDWARE, "HS 50 Hardware", versions.hardwareVersion)?.let { add(it) }

        protocolVersion?.checkCompatibility(UpdateCategory.PACKAGE, "Protocol (Firmware) Version", versions.protocolVersion, updateType = UpdateType.FirmwareMCU, showIncompatibilityMessage = isSoft)?.let { add(it) }

        firmwareVersion?.checkCompatibility(UpdateCategory.PACKAGE, "Firmware", versions.firmwareVersion, updateType = UpdateType.FirmwareMCU, showIncompatibilityMessage = isSoft)?.let { add(it) }

        loaderVersion?.checkCompatibility(UpdateCategory.PACKAGE, "Bootloader", versions.loaderVersion, updateType = UpdateType.Bootloader, showIncompatibilityMessage = isSoft)?.let { add(it) }

        bleVersion?.checkCompatibility(UpdateCategory.PACKAGE, "BLE Version", versions.bleVersion, updateType = UpdateType.ScriptBLE, showIncompatibilityMessage = isSoft)?.let { add(it) }

        // If no registered component has this package name, findFirst yields null and
        // checkCompatibility receives a null version.
        sharedApiVersion?.checkCompatibility(UpdateCategory.APP, "Core Library Version of the App", Platform.initializer.components.findFirst { it.packageName == "com.belrivio.core.shared" }?.version)?.let { add(it) }

        androidLibraryVersion?.checkCompatibility(UpdateCategory.APP, "Core Library Android Version of the App", Platform.initializer.components.findFirst { it.packageName == "com.belrivio.core.android" }?.version)?.let { add(it) }

        windowsLibraryVersion?.checkCompatibility(UpdateCategory.APP, "Core Library Windows Version of the App", Platform.initializer.components.findFirst { it.packageName == "com.belrivio.core.windows" }?.version)?.let { add(it) }
    }
}
