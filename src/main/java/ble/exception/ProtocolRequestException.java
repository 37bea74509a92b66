package ble.exception;

import protocol.BaseMessage;

/**
 * A {@link ProtocolFailureException} for a failed protocol request, with the request and its debug info in the message.
 */
public final class ProtocolRequestException extends ProtocolFailureException {

	public ProtocolRequestException(BaseMessage<Object> protocolRequest, Throwable cause) {
		// Reads the cause's message, so the cause must be non-null; a null message prints as
		// "null".
		super("Protocol Request failed with message " + cause.getMessage() +
			". \n Request: " + protocolRequest.toString() + "\n Debug-Info: " + protocolRequest.getDebugInfo(),
			cause);
	}
}
