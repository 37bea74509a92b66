package app.bluetooth

import android.bluetooth.BluetoothGattCharacteristic
import app.coroutine.bridge.Task
import app.util.toCommonUuid
import ble.exception.gatt.BluetoothNotConnectedException
import ble.exception.gatt.CharacteristicException

class DeviceBluetoothService {

    private suspend fun writeCharacteristicCoroutine(
        scope : Task<*>,
        value:ByteArray,
        character: BluetoothGattCharacteristic
    ) {
        // Connection state is checked before writability, so a disconnected device always reports
        // not-connected. The messages decode the payload as UTF-8 text.
        if (!isReady) {
            val exceptionReasonString ="Want to send ${String(value)} to ${character.uuid}"

            throw BluetoothNotConnectedException(exceptionReasonString)
        }

        // Check if characteristic supports write(s)
        if (!isWritable(character)) {
            val exceptionReason =
                "Characteristic ${character.uuid} is not writable. Want to send ${String(value)} to ${character.uuid}"

            throw CharacteristicException(character.uuid.toCommonUuid(), exceptionReason)
        }

        // Reached only when both checks pass, so no GATT work is queued for a rejected write.
        awaitSlotForGatt(writeCharacteristicBlock(scope))
    }

}
