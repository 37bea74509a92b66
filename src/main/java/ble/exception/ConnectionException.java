/*
 * Connection failure as an OperationException; the message-only constructor passes a null cause.
 */
package ble.exception;

public final class ConnectionException extends OperationException {

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectionException(String message) {
		this(message, null);
	}
}
