package ble.exception;

import app.mellanor.record.Payload;

/**
 * A {@link ProtocolFailureException} for a protocol message, which is appended to the message.
 */
public final class ProtocolMessageException extends ProtocolFailureException {

	/**
	 * For the {@link Payload} of a protocol message.
	 */
	public ProtocolMessageException(String message, Payload protocolMessage, Throwable cause) {
		// Uses the payload's toString text, so a null payload throws before this exception exists.
		this(message, protocolMessage.toString(), cause);
	}

	/**
	 * For a protocol message given as text.
	 */
	public ProtocolMessageException(String message, String protocolMessage, Throwable cause) {
		// For example, "Send failed." becomes "Send failed. ProtocolMessage:<text>".
		super(message + " ProtocolMessage:" + protocolMessage, cause);
		this.protocolMessage = protocolMessage;
	}

	public ProtocolMessageException(String message, Payload protocolMessage) {
		this(message, protocolMessage, null);
	}

	public ProtocolMessageException(String message, String protocolMessage) {
		this(message, protocolMessage, null);
	}


	/* Attributes */

	private final String protocolMessage;
}
