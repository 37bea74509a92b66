package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ble.exception.gatt.GattDisconnectException.DisconnectReason;

/** Callbacks from DeviceBluetoothService to its owner. Every callback does nothing by default. */
public interface BleDeviceListener {
    default void onError(Throwable throwable) {}

    /** The GATT link is closed; reason says why. */
    default void onClosed(DisconnectReason reason) {}

    default void onConnected() {}

    default void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {}

    default void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {}
}
