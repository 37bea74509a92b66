/*
 * Holds a named, versioned release and checks device versions against its optional requirements,
 * which callers cannot read directly.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.util.Version
import device.protocol.DeviceVersions
import kotlinx.serialization.Serializable

@Serializable
data class BELRIVIOReleaseInfo(
    val name: String,
    val version: Version,
    private val requirements: UpdateFileRequirements? = null
) {
    fun getCompatibilityIssues(currentVersions: DeviceVersions): Set<CompatibilityIssue> {
        // Missing requirements mean no issues, so callers always get a non-null set.
        return requirements?.findIssues(currentVersions) ?: setOf()
    }
}
