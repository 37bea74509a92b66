package ble.exception;

/**
 * An exception with just a message.
 */
public final class DuplicateCodeException extends RuntimeException {

	/**
	 * Carries only a message; there is no cause and no ErrorInfo.
	 */
	public DuplicateCodeException(String message) {
		super(message);
	}
}
