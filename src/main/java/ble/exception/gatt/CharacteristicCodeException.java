package ble.exception.gatt;

import numeric.CharacteristicId;

/**
 * A {@link GattException} with a status code and an optional characteristic, both appended to the message.
 */
public final class CharacteristicCodeException extends GattException {

	public CharacteristicCodeException(int code, CharacteristicId characteristic, String message) {
		super(message);
		// Stored in status, so the inherited getCode still returns null.
		this.status = code;
		this.characteristic = characteristic;
	}


	@Override
	public String getMessage() {
		// Built on each call; without a characteristic, only " Code: n" is appended.
		return (characteristic != null)
			? super.getMessage() + " Code: " + status + " Characteristic: " + characteristic
			: super.getMessage() + " Code: " + status;
	}


	/* Attributes */

	private final int status;
	private final CharacteristicId characteristic;
}
