/*
 * GATT error for missing Bluetooth permissions; constructors chain to the message-and-cause form,
 * and a default prompt is used when only a cause or nothing is given.
 */
package ble.exception.gatt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class MissingPermissionsException extends GattException {

	public MissingPermissionsException(
		@NonNull String message,
		@Nullable Throwable cause
	) {
		super(message, cause);
	}


	public MissingPermissionsException(@Nullable Throwable cause) {
		this("Missing bluetooth permissions. Please allow permissions.", cause);
	}

	public MissingPermissionsException(@NonNull String message) {
		this(message, null);
	}

	public MissingPermissionsException() {
		// The cast picks the Throwable constructor over the String one, giving the default prompt
		// with a null cause.
		this((Throwable) null);
	}
}
