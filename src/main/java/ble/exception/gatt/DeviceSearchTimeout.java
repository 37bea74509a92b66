/*
 * Checked throwable for a device search that timed out; it reports itself ignorable through
 * ErrorInfo, and the message-only form has a null cause.
 */
package ble.exception.gatt;

import app.error.handling.ErrorInfo;

public final class DeviceSearchTimeout extends Throwable implements ErrorInfo {
	public DeviceSearchTimeout(String message, Throwable cause) {
		super(message, cause);
	}

	public DeviceSearchTimeout(String message) {
		this(message, null);
	}

	@Override
	public boolean isIgnorable() {
		return true;
	}
}
