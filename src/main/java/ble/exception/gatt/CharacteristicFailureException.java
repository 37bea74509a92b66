/*
 * GATT error for a failed characteristic; the id is stored in a field but not added to the message
 * text.
 */
package ble.exception.gatt;

import numeric.CharacteristicId;

public final class CharacteristicFailureException extends GattException {

	public CharacteristicFailureException(CharacteristicId characteristic, String message) {
		super(message);

		this.characteristic = characteristic;
	}


	/* Attributes */

	private final CharacteristicId characteristic;
}
