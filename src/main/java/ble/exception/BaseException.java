/*
 * Unchecked base exception that forwards a message and an optional cause to RuntimeException.
 */
package ble.exception;

public class BaseException extends RuntimeException {

	public BaseException(String message) {
		super(message);
	}

	public BaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
