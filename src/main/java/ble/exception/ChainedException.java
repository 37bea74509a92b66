package ble.exception;

import app.error.handling.ErrorInfo;

/**
 * Exception with a message and the exception that caused it.
 */
public final class ChainedException extends RuntimeException implements ErrorInfo {

	/**
	 * Message plus cause; implements ErrorInfo but overrides none of its methods.
	 */
	public ChainedException(String message, Throwable cause) {
		super(message, cause);
	}

	public ChainedException(String message) {
		this(message, null);
	}
}
