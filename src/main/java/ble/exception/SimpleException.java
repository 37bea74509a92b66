/*
 * Unchecked message-only error that implements ErrorInfo and adds no fields or overrides.
 */
package ble.exception;

import app.error.handling.ErrorInfo;

/**
 * Exception with a message.
 */
public final class SimpleException extends RuntimeException implements ErrorInfo {

	public SimpleException(String message) {
		super(message);
	}
}
