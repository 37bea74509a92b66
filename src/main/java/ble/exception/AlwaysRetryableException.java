package ble.exception;

import app.error.handling.ErrorInfo;

public final class AlwaysRetryableException extends Exception implements ErrorInfo {

	public AlwaysRetryableException(String message) {
		super(message);
	}

	/**
	 * Every instance reports itself as a cancellation to error handling.
	 */
	@Override
	public boolean isCancellation() {
		return true;
	}
}
