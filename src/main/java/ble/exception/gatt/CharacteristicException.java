package ble.exception.gatt;

import numeric.CharacteristicId;

/**
 * A {@link GattException} for a characteristic, which is appended to the message.
 */
public final class CharacteristicException extends GattException {

	public CharacteristicException(CharacteristicId characteristic, String message) {
		// Appends the id, so "Write failed." becomes "Write failed. Char: <id>"; a null id prints
		// as "null".
		super(message + " Char: " + characteristic);
		this.characteristic = characteristic;
	}


	/* Attributes */

	private final CharacteristicId characteristic;
}
