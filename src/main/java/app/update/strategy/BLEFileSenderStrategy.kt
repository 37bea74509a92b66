/*
 * Turns a hex file into one hex string for a BLE script update, then hands it on to be sent in
 * chunks. `read` does the conversion once, on a background worker, and checks its progress every
 * second; the text or the error it ends with is kept, so later calls reuse it. `fetchReleaseInfo`
 * and `fetchFileType` both call `read` first. `sendPackages` sets `sending`, so that progress is
 * reported from then on, and then calls `read`, `fetchFileType` and `splitAndSend` in that order.
 * The converted text is exposed through `filePath`, and the mutable `fileInfo` through `progress`.
 */
package app.update.strategy

import app.address.BelrivioDevice
import app.atomic.AtomicReferences
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.firmware.protocol.ProtocolException
import app.cysazo.number.toHexByteString
import storage.file.HexFile
import storage.file.fileName
import app.mellanor.record.Payload
import app.worker.runInBackground
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import com.belrivio.core.shared.util.Version
import kotlinx.coroutines.delay
import textprotocolapi.MellaNorApi
import kotlin.math.*

class BLEFileSenderStrategy(
    private val uwcFile: HexFile,
    bleDataChunkSize: Int,
    private val packageSender: ((chunkCount: Int, chunkIndex: Int, payload: Payload, type: UpdateType, token: CancelSignal?) -> Task<*>),
    private val cancelToken: CancelSignal?,
    override val progressListener: ((SoftwareUpdateProgress) -> Unit)?
) : FileSenderStrategy {

    // 32 bytes of every chunk are reserved
    private val payloadSize = (bleDataChunkSize - 32)
    // Largest power of two that fits in `payloadSize`, capped at 256: a chunk size of 244 gives a
    // `payloadSize` of 212, floor(log2) of 7, so 128; 512 gives 480, capped to 256. A
    // `payloadSize` of zero or less ends up as 0 (log2 gives -infinity or NaN), which
    // `sendPackages` rejects.
    private val packageSize = (2.0).pow(min(8.0, floor(log2(payloadSize.toDouble())))).toInt()

    // Progress reaches `progressListener` only while this is true, and only `sendPackages` sets
    // it.
    private var sending = false
    // Set before the conversion begins, so each later `read` skips the work, even one that follows
    // a failure.
    private var readStarted = false
    // Kept so that every later `read` rethrows the same failure.
    private var readError: Throwable? = null

    private val wholeFile = StringBuilder()

    private val fileInfo: SoftwareUpdateProgress = SoftwareUpdateProgress(
        false,
        0,
        -1,
        UpdateType.Unknown,
        false
    )

    companion object {
        private val TAG = BLEFileSenderStrategy::class.simpleName!!
    }

    override fun fetchReleaseInfo(device: BelrivioDevice): Task<SoftwareUpdateComponent> = Task {
        read().await()
        val deviceVersions = MellaNorApi.getDeviceVersions(device.connectionManager).await()
        // Below build 135 the versions are queried a second time, and this throws only if that
        // second answer does not report build number 0.
        if (deviceVersions.firmwareVersion.getBuildNumber() < 135) {
            val versions = MellaNorApi.getDeviceVersions(device.connectionManager).await()
            if (versions.firmwareVersion.getBuildNumber() != 0) {
                throw ProtocolException(
                    uwcFile.fileName(),
                    "Updating BLE Script is only supported on HS 50 with buildNumber >= 135."
                )
            }
        }
        // The release info is fixed, whatever the file holds.
        SoftwareUpdateComponent(
            "BLE Script Version Unknown",
            Version("1.x", true),
            UpdateType.ScriptBLE, true, false, null, emptySet()
        )
    }

    override fun sendPackages(
        device: BelrivioDevice,
        packages: List<SoftwareUpdateComponent>?
    ): Task<Unit> = Task {
        sending = true
        // Checked before reading, so a zero package size fails without converting the file.
        if (chunkSize == 0) {
            throw Exception("Unknown Package size. Seems like scanner not supported")
        }
        read().await()
        val type = fetchFileType(device).await()
        splitAndSend(type).await()
    }

    override fun fetchFileType(device: BelrivioDevice): Task<UpdateType> = Task {
        read().await()
        fileInfo.type = UpdateType.ScriptBLE
        fileInfo.type
    }

    override val chunkSize: Int get() = packageSize

    override val progress: SoftwareUpdateProgress get() = fileInfo

    override val chunkSender: ChunkSender get() = packageSender

    override val filePath: String get() = this.wholeFile.toString()

    override val cancellationToken: CancelSignal? get() = cancelToken

    fun read(): Task<Unit> = Task {
        if (!readStarted) {
            try {
                fileInfo.progressPercent = 0
                fileInfo.type = UpdateType.ScriptBLE
                if (sending) {
                    progressListener?.invoke(fileInfo)
                }
                // Set before conversion; a concurrent or later call falls through to the
                // `readError` check.
                readStarted = true
                val completeFileWrittenAtomic = AtomicReferences.newAtomicReference(uwcFile.read())
                val progressAtomic = AtomicReferences.newAtomicReference(0)
                val doneAtomic = AtomicReferences.newAtomicReference(false)
                val valueAtomic = AtomicReferences.newAtomicReference("")
                val exceptionAtomic = AtomicReferences.newAtomicReference<Throwable?>(null)

                runInBackground {
                    try {
                        val writableFile = StringBuilder()
                        // Each byte is masked to 0..255 before hex formatting. The progress stored
                        // is i*10/size, which runs from 0 to 9: byte 500 of 1000 gives 5. An empty
                        // file never divides.
                        completeFileWrittenAtomic.value.forEachIndexed { i, byte ->
                            writableFile.append((byte.toInt() and 0xff).toHexByteString())
                            progressAtomic.compareAndSet(
                                progressAtomic.value,
                                i * 10 / completeFileWrittenAtomic.value.size
                            )
                        }
                        valueAtomic.compareAndSet(valueAtomic.value, writableFile.toString())
                    } catch (ex: Throwable) {
                        exceptionAtomic.compareAndSet(exceptionAtomic.value, ex)
                    } finally {
                        // mark as done
                        doneAtomic.compareAndSet(false, true)
                    }
                }

                // Polls once a second until the worker's finally block marks it done, and copies
                // the worker's progress into `fileInfo`.
                while (!doneAtomic.value) {
                    fileInfo.progressPercent = progressAtomic.value
                    if (sending) {
                        PlatformLogger.info(
                            TAG,
                            "Invoke percent ${fileInfo.progressPercent}"
                        )
                        progressListener?.invoke(fileInfo)
                    }
                    delay(1000)
                }

                // A worker failure is rethrown into the outer catch, so it ends up in `readError`.
                if (exceptionAtomic.value != null) {
                    throw exceptionAtomic.value!!
                } else {
                    wholeFile.clear()
                    wholeFile.append(valueAtomic.value)
                }
            } catch (error: Throwable) {
                readError = error
            }
        }
        // Reached by every call, whether or not it did the conversion.
        if (readError != null) {
            throw readError!!
        }
    }

}
