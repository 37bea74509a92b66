/*
 * Prepares a hex file to be sent to a device in chunks as either MCU firmware or a bootloader.
 * readHexFile parses the file once with HexReader and keeps the reader's last address, progress
 * count and output text in fields. fetchFileType, isSupported and fetchReleaseInfo classify the
 * file from those fields, and sendPackages reads the file and then hands the detected type to
 * splitAndSend. The one status object is updated in place and passed to the listener each time,
 * and the reading, sending and readError flags control reuse and progress reporting.
 */
package app.update.strategy

import app.address.BelrivioDevice
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.firmware.protocol.ProtocolException
import storage.file.HexFile
import storage.file.fileName
import app.mellanor.record.Payload
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import com.belrivio.core.shared.util.Version
import com.belrivio.core.shared.util.bytesToText
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.min
import kotlin.math.pow
import reader.HexReader

class SoftwareHexSenderStrategy(
    private val hexFile: HexFile,
    maxPackageSize: Int,
    private val packageSender: (
        chunkCount: Int,
        chunkIndex: Int,
        payload: Payload,
        type: UpdateType,
        token: CancelSignal?,
    ) -> Task<*>,
    private val cancelToken: CancelSignal?,
    private val statusListener: ((SoftwareUpdateProgress) -> Unit)?
) : FileSenderStrategy {
    private var baseAddress: Long? = null
    private var fileSize: Int? = null

    private var sending = false
    private var reading = false

    private var readError: Throwable? = null

    init {
        PlatformLogger.info(TAG, "Got Hex file")
    }

    /**
     * packageSize is the largest power of two not above payloadSize, capped at 256. For example, a
     * maxPackageSize of 200 gives a payloadSize of 168, log2 of about 7.39, floor 7, so 128. A
     * payloadSize of 0 gives ln of minus infinity and pow returns 0.0, so chunkSize is 0 and
     * sendPackages rejects it.
     */
    private val payloadSize = maxPackageSize - 32

    /**
     * 2^x is 256 or smaller
     */
    private val packageSize: Int =
        2.0.pow(
            min(8.0, floor(ln(payloadSize.toDouble()) / ln(2.0))),
        ).toInt()

    /**
     * readHexFile and fetchFileType change this single instance, and the progress getter returns
     * the same object rather than a copy.
     */
    private val status = SoftwareUpdateProgress(
        false,
        0,
        -1,
        UpdateType.Unknown,
        false
    )

    /**
     * The HexReader output is added here once. The filePath getter returns this parsed text, not a
     * file location.
     */
    private val wholeHex: StringBuilder = StringBuilder()

    override val progressListener: ((SoftwareUpdateProgress) -> Unit)? get() {
        return statusListener
    }

    override val chunkSize: Int get() {
        return packageSize
    }

    override val progress: SoftwareUpdateProgress get() {
        return status
    }

    override val chunkSender: ChunkSender get() {
        return packageSender
    }

    override val filePath: String get() {
        return wholeHex.toString()
    }

    override val cancellationToken: CancelSignal? get() {
        return cancelToken
    }

    /**
     * The component name depends on the detected type, and the version is the fixed text "1.x".
     */
    override fun fetchReleaseInfo(device: BelrivioDevice): Task<SoftwareUpdateComponent> {
        return Task {
            if (!isSupported(device).await()) {
                throw ProtocolException("Update file is not supported.")
            }

            val name = if (fetchFileType(device).await() == UpdateType.FirmwareMCU) {
                "Firmware Version Unknown"
            } else {
                "Bootloader Version Unknown"
            }

            SoftwareUpdateComponent(name, Version("1.x", true), fetchFileType(device).await(), true, false, null, emptySet())
        }
    }

    override fun sendPackages(
        device: BelrivioDevice, packages: List<SoftwareUpdateComponent>?
    ): Task<Unit> {
        return Task {
            PlatformLogger.info(TAG, "Send")
            // This is set before reading so HexReader percent updates reach the listener. If the
            // file was already read by an earlier fetch call, no read progress is reported here.
            sending = true

            if (chunkSize == 0) {
                throw Exception("Unknown Package size. Seems like scanner not supported")
            }

            // If the earlier read failed, this rethrows the stored error before any chunk is sent.
            readHexFile().await()

            splitAndSend(fetchFileType(device).await()).await()
        }
    }

    /**
     * Determines from the hex file whether it is an MCU firmware or a bootloader.
     */
    override fun fetchFileType(device: BelrivioDevice): Task<UpdateType> {
        return Task {
            PlatformLogger.info(TAG, "type")

            readHexFile().await()

            // The file is MCU firmware only with base 0x800C000, a fileSize over 1000 and text
            // longer than 8000. It is a bootloader with base 0x8000000 and text over 1000. For
            // example, base 0x8000000 with a fileSize of 5000 throws "too big", and any other base
            // throws.
            return@Task when {
                baseAddress != null && baseAddress == 0x800C000L && (fileSize
                    ?: 0) > 1_000 && wholeHex.length > 8_000 -> {
                    progress.type = UpdateType.FirmwareMCU
                    progress.type
                }

                baseAddress == 0x8000000L && wholeHex.length > 1_000 -> {
                    when {
                        (fileSize ?: 0) > 4_000 -> {
                            throw ProtocolException(
                                hexFile.fileName(), "The bootloader is too big. Validation failed."
                            )
                        }

                        else -> {
                            progress.type = UpdateType.Bootloader
                            progress.type
                        }
                    }
                }

                else -> {
                    throw ProtocolException(
                        hexFile.fileName(), "Could not determine type of hex file."
                    )
                }
            }
        }
    }

    fun readHexFile(): Task<Unit> {
        return Task {
            // The file is read only once; a stored read error is rethrown on every call
            if (!reading) {
                try {
                    // reading is set before the read can fail, so a failed read is never retried.
                    // The stored error is thrown again instead.
                    reading = true
                    progress.progressPercent = 0
                    progressListener?.invoke(progress)

                    val bytes = hexFile.readBytes()
                    val stringByte = bytesToText(bytes)

                    val reader = HexReader(stringByte, cancellationToken) { percent ->
                        progress.progressPercent = percent
                        if (sending) {
                            progressListener?.invoke(progress)
                        }
                    }

                    reader.read()

                    // The reader's last address is taken as the base address for classification,
                    // and its progress value is used as fileSize.
                    baseAddress = reader.lastAddress

                    fileSize = reader.progress

                    wholeHex.append(reader.output.toString())
                } catch (t: Throwable) {
                    readError = t
                }
            }
            // This runs on every call, so callers that arrive after a failed read also fail.
            readError?.run {
                throw this
            }
        }
    }

    private fun isSupported(device: BelrivioDevice): Task<Boolean> {
        return Task {
            PlatformLogger.info(TAG, "isSupported")

            readHexFile().await()
            val type = fetchFileType(device).await()
            // fetchFileType throws for any file it cannot classify.
            type == UpdateType.FirmwareMCU || type == UpdateType.Bootloader
        }
    }

    companion object {
        private val TAG = SoftwareHexSenderStrategy::class.simpleName!!
    }
}
