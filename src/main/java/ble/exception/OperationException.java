package ble.exception;

import java.util.Objects;

public class OperationException extends RuntimeException {

	public OperationException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * From a throwable, using its message or an empty one.
	 */
	public OperationException(Throwable cause) {
		// A message-less cause gets "" instead of null; a null cause throws.
		this(Objects.requireNonNullElse(cause.getMessage(), ""), cause);
	}
}
