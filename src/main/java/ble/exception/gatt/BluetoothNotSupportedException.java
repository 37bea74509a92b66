/*
 * GATT error for a device without Bluetooth support; constructors chain to the message-and-cause
 * form.
 */
package ble.exception.gatt;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BluetoothNotSupportedException extends GattException {

	public BluetoothNotSupportedException(@NonNull String message, @Nullable Throwable cause) {
		super(message, cause);
	}

	/**
	 * Supplies the fixed default message, whether or not the cause is null.
	 */
	public BluetoothNotSupportedException(@Nullable Throwable cause) {
		this("Bluetooth not Supported", cause);
	}

	public BluetoothNotSupportedException(@NonNull String message) {
		this(message, null);
	}
}
