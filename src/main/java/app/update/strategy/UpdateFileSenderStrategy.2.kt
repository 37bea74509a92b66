package app.update.strategy

import app.address.BelrivioDevice
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import ble.exception.CauseException
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import kotlinx.coroutines.sync.Mutex

class UpdateFileSenderStrategy(
        override val filePath: String, override val chunkSize: Int, override val chunkSender: ChunkSender, override val cancellationToken: CancelSignal?,
        override val progressListener: ((SoftwareUpdateProgress) -> Unit)?) : FileSenderStrategy {

    override val progress = SoftwareUpdateProgress()
    private suspend fun sendRelease(device: BelrivioDevice, packages: List<SoftwareUpdateComponent>?, mutex: Mutex?): Unit = Task(block = {
        withUpdateFile { file ->
            val _mutex = mutex ?: Mutex()
            // The cast throws if no release info comes back, so a missing answer aborts the
            // update.
            val release = fetchReleaseInfo(device).await() as ReleaseFileInfo
            // Only sequential releases accept several packages; otherwise more than one selected
            // package is rejected.
            if (release.isSequential == true) {
                //OK
            } else if (packages != null && packages.count() > 1) {
                throw CauseException("You cannot multi update this device as it does not support it. Please only select one package.")
            }
            // With no explicit selection, the release's required children are sent.
            val requiredConstraints = packages ?: release.requiredChildren
            if (requiredConstraints?.any { !it.isSuccessful } == true) {
                throw CauseException("You cannot select an unsupported package.")
            }
            // Assigned below; the progress listeners of the created strategies read it
            lateinit var selectedPackages: List<UpdateFileSenderStrategy>
            val selectedKeys = packageFiles!!.filter {
                // A null constraint list matches no key, so nothing is sent.
                requiredConstraints?.contains(it.value) == true
            }.keys
            val _this = this@UpdateFileSenderStrategy
            selectedPackages = selectedKeys.map {
                UpdateFileSenderStrategy(file.getSection(it), payloadSize, _this.chunkSender, _this.cancellationToken) { _ ->
                    // Combines the progress of all selected packages into this strategy's progress
                    _this.progress.progressPercent = selectedPackages.sumBy { it.progress.progressPercent } / selectedPackages.size
                    _this.progressListener?.invoke(_this.progress)
                }
            }
            // Every section is read before any is sent.
            selectedPackages.forEach { it.read(_mutex, device) }
            Task.all(selectedPackages.map { it.sendInternalFor(device, null, _mutex) }).await()
        }
    }).await()

}
