package numeric

import java.util.UUID

/** Identifies a GATT service or characteristic; toString is the canonical UUID text. */
data class CharacteristicId(val uuid: UUID) {
    override fun toString(): String = uuid.toString()

    companion object {
        @JvmStatic
        fun fromString(text: String): CharacteristicId = CharacteristicId(UUID.fromString(text))
    }
}
