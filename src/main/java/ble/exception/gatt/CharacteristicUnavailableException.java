/*
 * GATT error for an unavailable characteristic; only the message reaches GattException.
 */
package ble.exception.gatt;

import numeric.CharacteristicId;

public final class CharacteristicUnavailableException extends GattException {

	public CharacteristicUnavailableException(CharacteristicId characteristicUUID, String message) {
		super(message);
	}
}
