/*
 * Models a dotted or dashed numeric version such as v1.2.3-45, checked by a regex unless skipCheck
 * is set, with a leading v or V removed. Comparison, equality and hashing read only the numeric
 * parts of a cleaned form, so versions that differ only by trailing zeros are equal. The companion
 * serializes a Version as its plain string and skips the check when decoding.
 */
package com.belrivio.core.shared.util

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = Version.Companion::class)
open class Version(version: String, skipCheck: Boolean = false) :
    Comparable<Version> {
    val version: String

    init {
        if (!skipCheck && !"[Vv]?[0-9]+(([.\\-])[0-9]+)*".toRegex().matches(version)) {
            throw IllegalArgumentException("Invalid version format $version")
        }
        this.version =
            if (Character.toLowerCase(version.first()) == 'v') {
                version.substring(1)
            } else {
                version
            }
    }

    /**
     * Returns the number after the first dash in the cleaned form, so 1.2.3-45 gives 45. Without a
     * dash the result is 0.
     */
    fun getBuildNumber(): Int {
        return if (cleanedVersion.indexOf('-') != -1) {
            cleanedVersion.substring(cleanedVersion.indexOf('-') + 1).toInt()
        } else {
            0
        }
    }

    /**
     * Returns the version string with all non-numeric identifier replaced with dashes
     */
    val cleanedVersion: String
        get() = version.replace("[^0-9\\-._]".toRegex(), "-").replace("-+".toRegex(), "-").trimEnd('-')

    /**
     * Returns the cleaned form up to its first dash. 1.2.3-beta cleans to 1.2.3-----, which
     * collapses to 1.2.3- and trims to 1.2.3; 1.2.3-45 also gives a base of 1.2.3.
     */
    val baseVersion: String
        get() {
            return if (cleanedVersion.indexOf('-') != -1) {
                cleanedVersion.substring(0, cleanedVersion.indexOf('-'))
            } else {
                cleanedVersion
            }
        }

    fun toBaseVersion(): Version = Version(baseVersion)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Requires identical runtime classes, so a subclass instance never equals a plain Version,
        // even when compareTo returns 0.
        if (this::class != other::class) return false
        if (this.compareTo(other as Version) != 0) return false
        return true
    }

    override fun compareTo(other: Version): Int {
        val parts = numberParts
        val otherParts = other.numberParts
        val length = maxOf(parts.size, otherParts.size)
        for (i in 0 until length) {
            val thisPart = if (i < parts.size) parts[i].toInt() else 0
            val thatPart = if (i < otherParts.size) otherParts[i].toInt() else 0
            if (thisPart < thatPart) return -1
            if (thisPart > thatPart) return 1
        }
        return 0
    }

    override fun hashCode(): Int {
        // Hashes the parts as compareTo reads them, trailing zeros dropped: "1.2" and "1.2.0" agree.
        return numberParts.map { it.toIntOrNull() }.dropLastWhile { it == 0 }.hashCode()
    }

    /** The parts of the cleaned form that compareTo and hashCode read. */
    private val numberParts: List<String>
        get() = cleanedVersion.split("[.\\-]".toRegex()).dropWhile { it.isEmpty() }

    override fun toString(): String {
        return version
    }

    companion object : KSerializer<Version> {
        override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Version", PrimitiveKind.STRING)

        override fun deserialize(decoder: Decoder): Version {
            return Version(
                version = decoder.decodeString(),
                skipCheck = true,
            )
        }

        override fun serialize(encoder: Encoder, value: Version) {
            encoder.encodeString(value.version)
        }
    }
}
