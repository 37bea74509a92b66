/*
 * GATT error for a missing Bluetooth connection; every constructor ends in one that puts a fixed
 * notice before the caller's text.
 */
package ble.exception.gatt;

import androidx.annotation.Nullable;

public final class BluetoothNotConnectedException extends GattException {

	public BluetoothNotConnectedException(@Nullable String message, @Nullable Throwable cause) {
		// A null message is concatenated as the text "null"; the no-argument constructor passes ""
		// so only the prefix remains.
		super("Bluetooth not connected. " + message, cause);
	}

	public BluetoothNotConnectedException(@Nullable String message) {
		this(message, null);
	}

	public BluetoothNotConnectedException() {
		this("", null);
	}
}
