package ble.exception;

/**
 * An exception indicating the protocol failed.
 */
public class ProtocolFailureException extends RuntimeException {

	/**
	 * The cause may be null, since ProtocolErrorException passes null here.
	 */
	public ProtocolFailureException(String message, Throwable cause) {
		super(message, cause);
	}

	public ProtocolFailureException(String message) {
		this(message, null);
	}
}
