package app.update.strategy

import app.address.Device
import app.files.HexFile
import app.files.extension
import app.files.zip.withZFiles
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.CompatibilityIssue
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateFileInfo
import java.io.FileNotFoundException
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList

class UpdateFileSenderStrategy

{
    companion object {
        private val tag: String = UpdateFileSenderStrategy::class.simpleName.toString()
    }

    /** Listener called on update progress/progress update available. */
    private inner class ProgressListener : (Int) -> Unit

    {
        override fun invoke(progressInPercent: Int) = notifyProgress(progressInPercent)
        fun notifyProgress(progressInPercent: Int)
        {
            // The shared progress object is updated before it is handed to the listener.
            progress.progressPercent = progressInPercent
            progressListener?.invoke(progress)
        }
    }

    private inner class SelectionUpdateHandler(
        private val selectedPackages: List<UpdateFileSenderStrategy>
    ) : (SoftwareUpdateProgress) -> Unit
    {
        override fun invoke(progressUpdate: SoftwareUpdateProgress) =
            applySelection(progressUpdate)

        /**
         * Applies the new progress values to the progress object aggregating the values from
         * the selected packages. Calls the listener on this object after processing the values.
         */
        fun applySelection(progressUpdate: SoftwareUpdateProgress)
        {
            // The aggregate counts as sending only while every selected package is sending.
            progress.isSending = selectedPackages.all{it.progress.isSending}

            if (progress.isSending) {
                // Weighted by each package's percent share, with integer division, e.g. 50% at
                // weight 30 and 100% at weight 70 give (1500 + 7000) / 100 = 85.
                progress.progressPercent =
                selectedPackages
                    .sumOf { it.progress.progressPercent * it.progress.percent } /
                        selectedPackages.sumOf { it.progress.percent }
                // The slowest package sets the aggregate remaining time.
                progress.remainingTimeInSec =
                selectedPackages
                    .maxOf { it.progress.remainingTimeInSec }
            } else {
                // Once not all are sending, this is a plain integer mean with no weighting.
                progress.progressPercent =
                selectedPackages.sumOf { it.progress.progressPercent } / selectedPackages.size
            }

            progressListener?.invoke(progress)

        }
    }

    private suspend fun doubleZipInvoker(
        outerZipFile: HexFile,
        block: (suspend (HexFile) -> Any)
    ): Any
    {
        return outerZipFile.withZFiles {outerZip -> block(outerZip)}
    }

    private suspend fun innerZipExtractor(
        outerZipFile: HexFile,
        block: suspend (HexFile) -> Any
    ): Any
    {
        val innerZipCandidates = outerZipFile.entries()
            .filter { it.extension() == "nimmstaupdate" }

        // Exactly one ".nimmstaupdate" entry is accepted; none or several both throw
        // FileNotFoundException.
        if (innerZipCandidates.toList().size != 1) throw FileNotFoundException("Cannot find the single .nimmstaupdate file in zip")

        // Collects the filtered entries again to take the single match
        val innerZipFile = innerZipCandidates.first()

        PlatformLogger.info(tag, "Opening inner Zip file $innerZipFile")


        return innerZipFile.withZFiles {
            innerZip -> block(innerZip)
        }
    }

    private suspend fun readFileContent(zipFile: HexFile, device: Device): ByteArray
    {
        val updateInfo: UpdateFileInfo = getUpdateFileInfo()!!

        val availablePackage =
            updateInfo.packages
                ?.first {it.compatibilityIssues(device.deviceVersions!!).isEmpty()}

        val packageFileName = availablePackage!!.fileName

        return zipFile.child(packageFileName).readBytes()
    }

}

/**
 * Stringifies the issue.
 * @return the stringified issue.
 */
internal val CompatibilityIssue.IssueStringMapper: ((CompatibilityIssue) -> CharSequence)
    get() = {it.toString()}
