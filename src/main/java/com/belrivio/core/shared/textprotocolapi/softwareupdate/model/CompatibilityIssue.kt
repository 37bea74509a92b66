/*
 * Records one unmet version constraint for a module, marked soft or not.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.util.Version

data class CompatibilityIssue(
    val moduleType: UpdateCategory,
    val moduleName: String,
    val equalityDef: ConstraintOperator,
    val versionNeeded: Version?,
    val softwareUpdateType: UpdateType?,
    val isSoft: Boolean
) {
    override fun toString(): String {
        // A null versionNeeded prints as the text null.
        return "$moduleName, version needed: $equalityDef $versionNeeded"
    }
}
