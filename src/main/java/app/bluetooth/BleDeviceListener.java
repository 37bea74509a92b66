package app.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import ble.exception.gatt.DisconnectReason;

public interface BleDeviceListener {
    void onError(Throwable throwable);

    void onClosed();

    void onStateChange(DisconnectReason reason);

    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    final class DefaultImpls {
        public static void onClosed(BleDeviceListener listener) {}

        public static void onStateChange(BleDeviceListener listener, DisconnectReason reason) {}

        public static void onCharacteristicChanged(BleDeviceListener listener, BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {}

        public static void onConnectionStateChange(BleDeviceListener listener, BluetoothGatt gatt, int status,
                int newState) {}

        public static void onError(BleDeviceListener listener, Throwable throwable) {}
    }
}
