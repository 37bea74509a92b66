package ble.exception.gatt;

/**
 * An exception thrown during Gatt operations.
 */
public class GattException extends RuntimeException {

	public GattException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * When there is a code associated with this exception.
	 */
	public GattException(String message, int code, Throwable cause) {
		super(message, cause);
		// Only this constructor sets code; the others leave it null, so getCode can return null.
		this.code = code;
	}

	/**
	 * Without a cause.
	 *
	 * @param message the error message
	 */
	public GattException(String message) {
		this(message, null);
	}


	/* Accessors */

	public Integer getCode() {
		return code;
	}


	/* Attributes */

	private Integer code;
}
