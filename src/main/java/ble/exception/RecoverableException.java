/*
 * Unchecked error carrying only a message, marked by implementing ErrorInfo.
 */
package ble.exception;

import app.error.handling.ErrorInfo;

public final class RecoverableException extends RuntimeException implements ErrorInfo {

	public RecoverableException(String message) {
		super(message);
	}
}
