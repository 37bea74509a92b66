/*
 * Unchecked error for an invalid argument that implements ErrorInfo without overriding any of its
 * methods.
 */
package ble.exception;

import app.error.handling.ErrorInfo;

/**
 * Exception with a message and cause.
 */
public final class InvalidArgumentException extends RuntimeException implements ErrorInfo {

	public InvalidArgumentException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Delegates with a null cause, so getCause returns null for message-only instances.
	 */
	public InvalidArgumentException(String message) {
		this(message, null);
	}
}
