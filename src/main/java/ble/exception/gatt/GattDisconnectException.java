/*
 * GATT error for a device disconnect that keeps a DisconnectReason next to the status code held by
 * GattException; developerMessage joins both with the message for diagnostics.
 */
package ble.exception.gatt;

import app.error.handling.ErrorInfo;

/**
 * {@link GattException} that the device disconnected, with a reason and a status code.
 */
public final class GattDisconnectException extends GattException implements ErrorInfo {

	public GattDisconnectException(int code, DisconnectReason reason, String message, Throwable cause) {
		// Uses GattException's coded constructor, so getCode returns this code instead of null.
		super(message, code, cause);
		this.reason = reason;
	}

	public GattDisconnectException(int code, DisconnectReason reason, String message) {
		this(code, reason, message, null);
	}


	/**
	 * For example, code 8, reason DEVICE_TIMEOUT and message "Lost" give "Lost Reason:
	 * DEVICE_TIMEOUT Status: 8"; a null reason prints as "null".
	 */
	@Override
	public String developerMessage() {
		return getMessage() + " Reason: " + reason + " Status: " + getCode();
	}


	/* Support Classes */

	public enum DisconnectReason {
		USER_INITIATED,
		PAIRING_FAILED,
		OS_INITIATED,
		DEVICE_INITIATED,
		DEVICE_SHUTDOWN_USER,
		DEVICE_SHUTDOWN_CHARGING,
		BLUETOOTH_DISABLED,
		DEVICE_FAILED_CONNECT,
		DEVICE_HANGING,
		DEVICE_TIMEOUT,
		DEVICE_SCAN_HANDOVER_NEW_CONNECT_CODE,
		CANCELLED_CONNECT,
		UNKNOWN
	}


	/* Attributes */

	private final DisconnectReason reason;
}
