/*
 * Sends a firmware or update file to a BelrivioDevice. The sending strategy is chosen from the
 * file name's ending. getUpdateInfo must run first because it sets the strategy. sendToDeviceAsync
 * can then start a single transfer job. On devices whose protocol version is 0.13 or later, the
 * transfer is wrapped in update-status checks and toggling of installation permission. Callbacks
 * registered through onUpdateComplete are invoked when the job finishes.
 */
package app.firmware

import app.address.BelrivioDevice
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Subscription
import app.coroutine.bridge.Task
import app.error.handling.handle
import app.firmware.protocol.ProtocolException
import app.mellanor.record.Payload
import app.update.strategy.BLEFileSenderStrategy
import app.update.strategy.FileSenderStrategy
import app.update.strategy.SoftwareHexSenderStrategy
import app.update.strategy.UpdateFileSenderStrategy
import ble.exception.ConnectionException
import ble.exception.DisconnectException
import ble.exception.SimpleException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import com.belrivio.core.shared.util.Version
import textprotocolapi.MellaNorApi
import device.protocol.UpdateStatuses
import storage.file.HexFile
import storage.file.fileName

class SoftwareFileContext(
        private val device: BelrivioDevice,
        private val file: HexFile,
        private val chunkSize: Int,
        private val session: CancelSignal?,
        private val packageSender: (Int, Int, Payload, UpdateType, CancelSignal?) -> Task<*>,
        private val progressCallback: ((SoftwareUpdateProgress) -> Unit)?) {
    /**
     * Stays null until getUpdateInfo has resolved a name with a known ending; sendToDeviceAsync
     * refuses to start while it is null.
     */
    private var strategy: FileSenderStrategy? = null
    /**
     * Assigned synchronously by sendToDeviceAsync before it returns, so a second call throws
     * instead of starting another transfer.
     */
    var job: Task<Unit>? = null
        private set
    private var completionCallbacks: MutableList<(Task<Unit>) -> Unit> = arrayListOf()

    private fun resolveFileName(): String {
        return file.fileName()
    }

    private fun resolveStrategyAsync(): Task<Unit> {
        return Task {
            val fileName = resolveFileName()
            // A name matching none of the endings leaves strategy unchanged, e.g. "fw.bin" on a
            // first call keeps it null. The last branch checks "nimmstaupdate" without a leading
            // dot.
            when {
                fileName.endsWith(".hex") -> strategy = SoftwareHexSenderStrategy(file, chunkSize, packageSender, session, progressCallback)
                fileName.endsWith(".uwc") -> strategy = BLEFileSenderStrategy(file, chunkSize, packageSender, session, progressCallback)
                fileName.endsWith(".zip") || fileName.endsWith("nimmstaupdate") -> strategy = UpdateFileSenderStrategy(file, chunkSize, packageSender, session, progressCallback)
            }
        }
    }

    fun getUpdateInfo(): Task<SoftwareUpdateComponent> {
        return Task {
            // Every failure, including a missing strategy or an earlier transfer still pending, is
            // turned into a returned component that carries the exception, so the task itself
            // completes normally.
            try {
                resolveStrategyAsync().await()
                val currentStrategy = (strategy
                        ?: throw ProtocolException(file.fileName()))
                if (device.supportsMultiUpdate()) {
                    val updateStatuses = device.connectionManager.getUpdateStatus(token).await()
                    // Any part in a state other than NOT_STARTED counts as an earlier transfer and
                    // blocks this one.
                    if (updateStatuses.any { it != UpdateStatuses.UpdateState.NOT_STARTED }) {
                        throw ConnectionException("There was already an update transferred, please install the transmitted update first by restarting the HS 50.")
                    }
                }
                return@Task currentStrategy.fetchReleaseInfo(device).await()
            } catch (e: Throwable) {
                return@Task SoftwareUpdateComponent(
                        strategy?.let { it::class.simpleName!! } ?: "Unknown",
                        Version("1.0"),
                        strategy?.fetchFileType(device)?.await() ?: UpdateType.Unknown,
                        true, false, e, emptySet())
            }
        }
    }

    /**
     * If the job has already finished, the callback runs at once and is also added to the list. A
     * null job throws, so callers must start the update first.
     */
    fun onUpdateComplete(callback: (Task<Unit>) -> Unit): Subscription {
        val jobCopy = job
        if (jobCopy != null && jobCopy.isDone) {
            callback.invoke(jobCopy)
        }
        if (job == null) {
            throw SimpleException("Update not started, yet. Please start an update before calling onUpdateComplete.")
        }
        completionCallbacks.add(callback)
        return Subscription { completionCallbacks.remove(callback) }
    }

    fun sendToDeviceAsync(components: List<SoftwareUpdateComponent>?): Task<Unit> {
        if (strategy == null) {
            throw SimpleException("You have to call getUpdateInfo before calling sendToDeviceAsync.")
        }
        if (job != null) throw SimpleException("Software Update already started")
        return Task<Unit> {
            if (device.supportsMultiUpdate()) {
                val updateStatuses = device.connectionManager.getUpdateStatus(token).await()
                if (updateStatuses.any { it != UpdateStatuses.UpdateState.NOT_STARTED }) {
                    throw ConnectionException("There was already an update transferred, please install the transmitted update first by restarting the HS 50.")
                }
                // Installation is forbidden while parts are being sent. It is re-allowed only
                // after every part is NOT_STARTED or TRANSMITTED.
                device.connectionManager.changeInstallationAllowed(false, token).await()
            }
            device.connectionManager.setUpdateMode(true).await()
            strategy!!.sendPackages(device, components).await()
            if (device.supportsMultiUpdate()) {
                val updateStatuses = device.connectionManager.getUpdateStatus(token).await()
                if (updateStatuses.any { it != UpdateStatuses.UpdateState.NOT_STARTED && it != UpdateStatuses.UpdateState.TRANSMITTED }) {
                    throw DisconnectException("There was an error transmitting all parts of the software")
                }
                device.connectionManager.changeInstallationAllowed(true, token).await()
                // After permission is granted, parts are expected to be COMPLETED. Otherwise
                // permission is withdrawn again before the error is raised.
                val updateStatuses2 = device.connectionManager.getUpdateStatus(token).await()
                if (updateStatuses2.any { it != UpdateStatuses.UpdateState.NOT_STARTED && it != UpdateStatuses.UpdateState.COMPLETED }) {
                    device.connectionManager.changeInstallationAllowed(false, token).await()
                    throw DisconnectException("There was an error allowing software update")
                }
            }
            // Reports the strategy's last progress once more, copied with the fifth field set to
            // true.
            progressCallback?.invoke(strategy!!.progress.let { it.copy(it.isSending, it.progressPercent, it.remainingTimeInSec, it.type, true) })
        }.onComplete { task ->
            completionCallbacks.forEach {
                // Each callback is wrapped separately, so a throwing callback is handled without
                // skipping the ones after it.
                try {
                    it.invoke(task)
                } catch (e: Throwable) {
                    e.handle()
                }
            }
        }.also {
            job = it
        }
    }

}

/**
 * Queries the device versions on every call. For example, protocol 0.12 gives false, while 0.13 or
 * higher gives true.
 */
suspend fun BelrivioDevice.supportsMultiUpdate(): Boolean {
    val deviceVersions = MellaNorApi.getDeviceVersionsTask(connectionManager).await()
    return !(deviceVersions.protocolVersion < Version("0.13"))
}
