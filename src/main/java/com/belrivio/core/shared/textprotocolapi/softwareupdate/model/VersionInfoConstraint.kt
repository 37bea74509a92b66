/*
 * Holds optional version bounds read from the JSON keys "=", ">", ">=", "<" and "<=", and turns
 * the first bound a given version breaks into a CompatibilityIssue. checkCompatibility forwards to
 * findIssue, and its last flag becomes isSoft.
 */
package com.belrivio.core.shared.textprotocolapi.softwareupdate.model

import com.belrivio.core.shared.util.Version
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VersionInfoConstraint(@SerialName("=") val equals: Version? = null, @SerialName(">") val greaterThan: Version? = null, @SerialName(">=") val greaterThanOrEqual: Version? = null, @SerialName("<") val lesserThan: Version? = null, @SerialName("<=") val lesserThanOrEqual: Version? = null) {

    fun findIssue(type: UpdateCategory, name: String, version: Version?, softwareUpdateType: UpdateType? = null, isSoft: Boolean = false): CompatibilityIssue? {
        if (version == null) {
            // can't check if no value
            return null
        }

        // Bounds are checked in the fixed order =, >, >=, <, <=, and only the first one broken is
        // reported. For example, greaterThan 2 against version 2 fails because 2 >= 2, which gives
        // GREATER_THAN.
        if (equals != null && equals != version) {
            return CompatibilityIssue(type, name, ConstraintOperator.EQUAL, equals, softwareUpdateType, isSoft)
        }
        if (greaterThan != null && greaterThan >= version) {
            return CompatibilityIssue(type, name, ConstraintOperator.GREATER_THAN, greaterThan, softwareUpdateType, isSoft)
        }
        if (greaterThanOrEqual != null && greaterThanOrEqual > version) {
            return CompatibilityIssue(type, name, ConstraintOperator.GREATER_THAN_OR_EQUAL, greaterThanOrEqual, softwareUpdateType, isSoft)
        }
        if (lesserThan != null && lesserThan <= version) {
            return CompatibilityIssue(type, name, ConstraintOperator.LESS_THAN, lesserThan, softwareUpdateType, isSoft)
        }
        // For example, lesserThanOrEqual 5 with version 6 fails because 5 < 6. A version that
        // meets every set bound, or a constraint with no bounds set, returns null.
        if (lesserThanOrEqual != null && lesserThanOrEqual < version) {
            return CompatibilityIssue(type, name, ConstraintOperator.LESS_THAN_OR_EQUAL, lesserThanOrEqual, softwareUpdateType, isSoft)
        }

        return null
    }

    fun checkCompatibility(type: UpdateCategory, name: String, version: Version?, updateType: UpdateType? = null, showIncompatibilityMessage: Boolean = false): CompatibilityIssue? =
        findIssue(type, name, version, updateType, showIncompatibilityMessage)
}
