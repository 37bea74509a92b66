/*
 * Sends a firmware file to a device in fixed-size chunks, one at a time, while keeping a shared
 * progress object up to date. Implementers supply the file path, chunk size, progress object,
 * chunk sender and optional cancel signal and listener; splitAndSend uses them to split the file
 * and await each send. After each chunk is sent, it reports progress. When all chunks are done, it
 * records the chunk count and elapsed time with analytics.
 */
package app.update.strategy

import app.address.BelrivioDevice
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.firmware.PackageSplitter
import app.mellanor.record.Payload
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import com.soywiz.klock.DateTime

/**
 * chunkIndex is 1-based, because splitAndSend passes index + 1.
 */
typealias ChunkSender = (chunkCount: Int, chunkIndex: Int, payload: Payload, fileType: UpdateType, cancellationToken: CancelSignal?) -> Task<*>

interface FileSenderStrategy {
    val filePath: String
    val progress: SoftwareUpdateProgress
    val chunkSize: Int
    val chunkSender: ChunkSender
    val cancellationToken: CancelSignal?
    val progressListener: ((SoftwareUpdateProgress) -> Unit)?
    fun fetchFileType(device: BelrivioDevice): Task<UpdateType>
    fun fetchReleaseInfo(device: BelrivioDevice): Task<SoftwareUpdateComponent>
    fun sendPackages(device: BelrivioDevice, packages: List<SoftwareUpdateComponent>?): Task<Unit>

    fun splitAndSend(type: UpdateType): Task<Unit> = Task(block = {
        val timeElapsed = DateTime.now()
        val packages = PackageSplitter.split(filePath, chunkSize)
        progress.type = type
        progress.setEstimatedDuration(packages.count())
        packages.forEachIndexed { index, s ->
            cancellationToken?.rethrowIfCancelled()
            // This is the average number of milliseconds per chunk so far; for example, 3000 ms
            // elapsed at index 2 gives 1000.
            val timePerPackage = (DateTime.now().unixMillisLong - timeElapsed.unixMillisLong) / (index + 1)
            // With 10 chunks, 1000 * 7 / 1000 gives 7 seconds remaining.
            progress.remainingTimeInSec = timePerPackage * (packages.count() - (index + 1)) / 1000
            progress.isSending = true
            // Integer math maps progress onto 10–100; for example, chunk 1 of 4 gives 90 / 4 = 22,
            // plus 10, which is 32.
            progress.progressPercent = (((index + 1) * 90) / packages.count()) + 10
            chunkSender(packages.count(), index + 1, Payload(s), type, cancellationToken).await()
            progressListener?.invoke(progress)
        }
        Platform.analytics.trackEvent("SEND_FIRMWARE_UPDATE", mapOf(
                "no_of_packages" to packages.count().toString(),
                "time" to (DateTime.now().unixMillisLong - timeElapsed.unixMillisLong).toString()
        ))
    })

}
