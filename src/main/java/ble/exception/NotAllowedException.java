package ble.exception;

import app.error.handling.ErrorInfo;

/**
 * Exception with a message and the exception that caused it.
 */
public final class NotAllowedException extends RuntimeException implements ErrorInfo {

	/**
	 * Message plus cause; implements ErrorInfo but overrides none of its methods.
	 */
	public NotAllowedException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotAllowedException(String message) {
		this(message, null);
	}
}
