/*
 * Checked throwable that marks a cancellation and reports itself as ignorable through ErrorInfo,
 * so error handling built on that interface can tell it apart from real failures.
 */
package ble.exception;

import androidx.annotation.Nullable;
import app.error.handling.ErrorInfo;

public class CancellationCause extends Throwable implements ErrorInfo {

	public CancellationCause(@Nullable String message, @Nullable Throwable cause) {
		super(message, cause);
	}

	public CancellationCause(@Nullable String message) {
		this(message, null);
	}

	@Override
	public boolean isIgnorable() {
		return true;
	}
}
