/*
 * GATT error for Bluetooth that is not initialized; all constructors chain to the
 * message-and-cause form, and a default prompt is used when only a cause or nothing is given.
 */
package ble.exception.gatt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BluetoothNotInitializedException extends GattException {

	public BluetoothNotInitializedException(
		@NonNull String message,
		@Nullable Throwable cause
	) {
		super(message, cause);
	}


	public BluetoothNotInitializedException(@Nullable Throwable cause) {
		this("Bluetooth not initialized. Please activate.", cause);
	}

	public BluetoothNotInitializedException(@NonNull String message) {
		this(message, null);
	}

	public BluetoothNotInitializedException() {
		// The cast selects the Throwable constructor, since a bare null would match both
		// one-argument constructors; this yields the default prompt with no cause.
		this((Throwable) null);
	}
}
