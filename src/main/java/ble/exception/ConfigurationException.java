/*
 * Final unchecked configuration error that only forwards its message and optional cause to
 * BaseException.
 */
package ble.exception;

public final class ConfigurationException extends BaseException {

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
