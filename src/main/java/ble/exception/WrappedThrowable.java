package ble.exception;

import androidx.annotation.Nullable;
import app.error.handling.ErrorInfo;

public class WrappedThrowable extends Throwable implements ErrorInfo {

	public WrappedThrowable(@Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
	}

	public WrappedThrowable(@Nullable String message) {
		this(message, null);
	}

	/**
	 * Every instance reports itself as ignorable, whatever its message or cause.
	 */
	@Override
	public boolean isIgnorable() {
		return true;
	}
}
