package ble.exception;

/**
 * An exception with just a message.
 */
public final class MessageException extends RuntimeException {

	/**
	 * Carries only a message; there is no cause and no ErrorInfo.
	 */
	public MessageException(String message) {
		super(message);
	}
}
