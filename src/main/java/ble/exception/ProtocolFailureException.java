package ble.exception;

/**
 * An exception indicating the protocol failed.
 */
public class ProtocolFailureException extends Exception {

	/**
	 * The cause may be null, since ProtocolErrorException passes null here.
	 */
	public ProtocolFailureException(String message, Throwable cause) {
		super(message, cause);
	}
}
