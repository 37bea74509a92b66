package ble.exception;

/**
 * An {@link OperationException} that a disconnect occurred.
 */
public final class DisconnectException extends OperationException {

	/**
	 * Caught by any OperationException handler, alongside ConnectionException.
	 */
	public DisconnectException(String message, Throwable cause) {
		super(message, cause);
	}

	public DisconnectException(String message) {
		this(message, null);
	}
}
