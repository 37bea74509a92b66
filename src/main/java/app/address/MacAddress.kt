/*
 * Parses a device address given as six or seven hex bytes, with or without ':' or '-' separators,
 * into uppercase colon-separated form. A seventh leading byte becomes the prefix, which is
 * otherwise "01". Equality and hashing use the key (the prefix plus the bare hex), so the same six
 * bytes with different prefixes are not equal.
 */
package app.address

import ble.exception.InvalidArgumentException

class MacAddress(
    _address: String,
) : DeviceAddress() {
    var address: String = _address.uppercase().replace('-', ':')
        private set
    private var prefix: String = "01"

    val normalizedAddress: String
        get() = address.uppercase()

    val key: String
        get() = "$prefix${normalizedAddress.replace(":", "")}"

    init {
        if (!normalizedAddress.matches(Regex("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$"))) {
            // Input without separators is split into pairs, so "aabbccddeeff" becomes
            // "AA:BB:CC:DD:EE:FF".
            address = normalizedAddress.chunked(2).joinToString(":")
        }

        // Seven-byte form: the first byte is the prefix, the remaining six are the address
        if (address.matches(Regex("^[0-9A-F]{2}:([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$"))) {
            prefix = address.slice(0..1)
            address = address.drop(3)
        }

        if (!normalizedAddress.matches(Regex("^([0-9A-F]{2}[:-]){5}([0-9A-F]{2})$"))) {
            throw InvalidArgumentException("Mac Address is not valid")
        }
    }

    override fun equals(other: Any?): Boolean = key == (other as? MacAddress)?.key

    override fun hashCode(): Int = key.hashCode()

    override fun toString(): String = normalizedAddress

    companion object
}
