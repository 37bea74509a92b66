/*
 * GATT error for a service that could not be found, keeping the looked-up CharacteristicId in a
 * private field.
 */
package ble.exception;

import ble.exception.gatt.GattException;
import numeric.CharacteristicId;

public final class ServiceNotFoundException extends GattException {

	public ServiceNotFoundException(CharacteristicId uuid, String message) {
		super(message);
		this.uuid = uuid;
	}

	/**
	 * Without a caller message, one is built by string concatenation of the id, so a null id
	 * prints as "null".
	 */
	public ServiceNotFoundException(CharacteristicId uuid) {
		this(uuid, "Service not found with id " + uuid);
	}


	/* Attributes */

	private final CharacteristicId uuid;
}
