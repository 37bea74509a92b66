/*
 * Unchecked error for reaching a connection limit; it implements ErrorInfo and its isCancellation
 * always returns true.
 */
package ble.exception;

import app.error.handling.ErrorInfo;

public final class ConnectionLimitException extends RuntimeException implements ErrorInfo {

	public ConnectionLimitException(String message) {
		super(message);
	}

	public boolean isCancellation() {
		return true;
	}
}
