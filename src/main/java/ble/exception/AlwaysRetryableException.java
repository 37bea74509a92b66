package ble.exception;

import app.error.handling.ErrorInfo;

public final class AlwaysRetryableException extends RuntimeException implements ErrorInfo {

	public AlwaysRetryableException(String message) {
		super(message);
	}

	/**
	 * Every instance reports itself as a cancellation to error handling.
	 */
	public boolean isCancellation() {
		return true;
	}
}
