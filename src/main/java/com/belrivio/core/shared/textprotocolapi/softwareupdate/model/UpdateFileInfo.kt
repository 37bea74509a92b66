/*
 * Parses update file metadata from JSON and gathers compatibility issues against current device
 * versions, preferring package checks over release checks.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import device.protocol.DeviceVersions
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class UpdateFileInfo(val packages: List<UpdatePackageFileInfo>? = null, val release: BELRIVIOReleaseInfo? = null) {
    fun getCompatibilityIssues(currentVersions: DeviceVersions): Set<CompatibilityIssue> {
        // Duplicate issues merge in the set; an empty, non-null package list returns empty without
        // consulting release.
        return packages?.fold(emptySet<CompatibilityIssue>()) { acc, packageInfo ->
            acc.plus(packageInfo.getCompatibilityIssues(currentVersions))
                .plus(packageInfo.getRequirementIssues(currentVersions))
        } ?: release?.getCompatibilityIssues(currentVersions) ?: setOf()
    }

    fun compatibilityIssues(currentVersions: DeviceVersions) = getCompatibilityIssues(currentVersions)

    companion object {
        // Unknown keys are skipped; null or unknown enum values for properties with defaults fall
        // back to those defaults.
        private val jsonFormat = Json {
            ignoreUnknownKeys = true
            coerceInputValues = true
        }

        fun fromJson(json: String): UpdateFileInfo {
            return jsonFormat.decodeFromString(serializer(), json)
        }
    }
}
