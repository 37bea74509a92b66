/*
 * Runs a firmware transfer to the connected device, one at a time. The returned Task checks the
 * connection and any earlier job, then starts sendSoftwareFile with a new cancel token. It reports
 * each changed progress value to the device listener and sets the percent to 100 on completion. On
 * error it cancels the token, and for ProtocolException it clears the stored result. The result,
 * progress and cancelToken fields are shared across runs of any Task this manager creates.
 */
package app.firmware

import app.address.DeviceImpl
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.firmware.protocol.ProtocolException
import ble.exception.OperationException
import ble.exception.SimpleException
import ble.exception.gatt.BluetoothNotConnectedException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import storage.file.HexFile

class DeviceSoftwareUpdateManager(val device: DeviceImpl) {

    var result: SoftwareFileContext? = null
        private set
    var progress: SoftwareUpdateProgress? = null
        private set
    var cancelToken: CancelSignal? = null
        private set

    fun createSoftwareSendFactory(firmware: HexFile): Task<SoftwareFileContext> {
        return Task {
            if (!device.isConnected) {
                throw OperationException(BluetoothNotConnectedException())
            }

            // A stored result that still holds a job blocks a new update until clearResult runs,
            // either directly or through the ProtocolException handler.
            if (this@DeviceSoftwareUpdateManager.result?.job != null) {
                throw OperationException(SimpleException("Multiple Firmware Upgrades at the same time won't work. Please reboot and reconnect the HS 50 first."))
            }

            cancelToken = CancelSignal()
            progress = null
            // A new token for each run lets the error handler cancel this transfer's signal.
            this@DeviceSoftwareUpdateManager.result = device.connectionManager.sendSoftwareFile(firmware, cancelToken) {
                if (progress == null || progress != it) {
                    progress = it.copy()
                    device.listener?.onUpdateAvailable(device, it)
                }
            }.onComplete {
                progress?.progressPercent = 100
            }.onError {
                cancelToken?.cancel(it)
                if (it is ProtocolException) {
                    // reset internal job
                    clearResult()
                }
            }.await()

            this@DeviceSoftwareUpdateManager.result!!
        }
    }

    /** Forgets the stored update result. */
    fun clearResult() {
        result = null
    }
}
