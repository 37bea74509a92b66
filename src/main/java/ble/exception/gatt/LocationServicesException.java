/*
 * GATT error raised when location services are off; constructors chain to the message-and-cause
 * form.
 */
package ble.exception.gatt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class LocationServicesException extends GattException {

	public LocationServicesException(@NonNull String message, @Nullable Throwable cause) {
		super(message, cause);
	}

	/**
	 * Supplies the fixed default prompt; the cause may be null.
	 */
	public LocationServicesException(@Nullable Throwable cause) {
		this("Location Services not enabled. Please activate.", cause);
	}

	public LocationServicesException(@NonNull String message) {
		this(message, null);
	}
}
