/*
 * GATT error with null message and null cause, constructible only from within its package.
 */
package ble.exception.gatt;

public final class DefaultGattException extends GattException {

	protected DefaultGattException() {
		super(null, (Throwable) null);
	}
}
