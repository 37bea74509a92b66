package ble.exception;

import app.error.handling.ErrorInfo;

/**
 * Exception with a message and cause.
 */
public final class CauseException extends RuntimeException implements ErrorInfo {

	/**
	 * Implements ErrorInfo but overrides none of its methods.
	 */
	public CauseException(String message, Throwable cause) {
		super(message, cause);
	}

	public CauseException(String message) {
		this(message, null);
	}
}
