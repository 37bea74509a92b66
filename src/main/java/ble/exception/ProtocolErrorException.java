package ble.exception;

/**
 * A {@link ProtocolFailureException} with an error message.
 */
public final class ProtocolErrorException extends ProtocolFailureException {

	/**
	 * With an error message.
	 */
	public ProtocolErrorException(String message) {
		// Always built without a cause, so the message is the only detail.
		super(message, null);
	}
}
