/*
 * Turns an update archive into data a device can take. It opens the archive, which is either a
 * .nimmstaupdate zip or an outer zip holding release.nimmstaupdate, reads info.json and then
 * handles one of two shapes. A release holds several .nimmstaupdate package entries; each entry is
 * checked, and later sent, by a nested instance of this class built on that entry. A single
 * package is checked against the device's versions, and its .hex or .uwc file is read into one hex
 * string exposed as filePath before FileSenderStrategy's splitAndSend runs. Parsed info, the
 * package map, the parse result and read content are cached per instance, so fileInfoForDevice
 * must precede a release send and read must precede splitAndSend.
 */
package app.update.strategy

import app.address.BelrivioDevice
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import ble.exception.InvalidArgumentException
import ble.exception.SimpleException
import app.error.handling.handle
import app.error.handling.userMessage
import app.cysazo.number.toHexByteString
import app.mellanor.record.Payload
import app.firmware.protocol.ProtocolException
import app.update.exception.UpdateFileException
import reader.HexReader
import app.firmware.supportsMultiUpdate
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.CompatibilityIssue
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateGroup
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateCategory
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import storage.file.HexFile
import storage.file.extension
import storage.file.fileName
import storage.file.zip.extract
import java.io.FileNotFoundException
import java.util.Locale
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlin.math.floor
import kotlin.math.log
import kotlin.math.min
import kotlin.math.pow

/**
 * One instance serves one archive or one package entry; nested instances share chunkSender and
 * cancellationToken, and their progress is copied into this instance's updateState.
 */
class UpdateFileSenderStrategy(
    private var zipFile: HexFile,
    private val maxSize: Int,
    override val chunkSender: ChunkSender,
    override val cancellationToken: CancelSignal? = null,
    override val progressListener: ((SoftwareUpdateProgress) -> Unit)? = null
) : FileSenderStrategy {

    companion object {
        /**
         * TAG and tag both hold the simple class name; TAG asserts it non-null and is used by most
         * of the logging here, while innerZipExtractor logs with tag.
         */
        val TAG = UpdateFileSenderStrategy::class.simpleName!!
        private val tag: String = UpdateFileSenderStrategy::class.simpleName.toString()
    }

    /**
     * Set by getUpdateFileInfo; a null parse result is stored too but not treated as cached, so
     * the next call reads the archive again.
     */
    private var updateFileInfo: UpdateFileInfo? = null
    /**
     * Set before the first read does any work, so later read calls skip the reading and only
     * rethrow readError.
     */
    private var readStarted: Boolean = false
    /**
     * Holds whatever the first read threw; read rethrows it on every call, including the first.
     */
    private var readError: Throwable? = null
    /**
     * Maps each package entry name of a release to its checked component, in sorted entry order;
     * filled by parseReleaseVersion and needed by sendReleaseAsync and sendRelease.
     */
    private var packageFiles: Map<String, SoftwareUpdateComponent>? = null

    /**
     * Reserves 32 bytes of maxSize; the rest bounds chunkSize below.
     */
    private val payloadSize = maxSize - 32
    /**
     * Largest power of two not above payloadSize, capped at 256. maxSize 185 gives 153, log2 about
     * 7.26, floor 7, so 128; maxSize 512 gives 480, floor 8, so 256. maxSize 32 gives log of 0,
     * which is -Infinity, and 2^-Infinity is 0; below 32 the log is NaN, which toInt turns into 0.
     * sendInternal refuses a single package when this is 0.
     */
    override val chunkSize = 2.0.pow(min(8.0, floor(log(payloadSize.toDouble(), 2.0)))).toInt()
    /**
     * Despite the name, this is the read file content as one hex string, and it stays empty until
     * read has run.
     */
    override val filePath: String
        get() = wholeFileContent.toString()
    private val wholeFileContent = StringBuilder()

    override val progress: SoftwareUpdateProgress
        get() = updateState
    /**
     * progress always returns this one object, mutated in place by read, the progress lambdas and
     * the inner handler classes, so listeners receive the same reference on each call.
     */
    private val updateState =
        SoftwareUpdateProgress(false, 0, -1, UpdateType.Unknown)

    /**
     * Once set, fetchReleaseInfo returns it and ignores the device passed to later calls.
     */
    private var parsedInfo: SoftwareUpdateComponent? = null

    /**
     * A release yields a SoftwareUpdateGroup built from every package entry; any other info is
     * treated as one package. The run block never returns null, so the !! below holds.
     */
    override fun fetchReleaseInfo(device: BelrivioDevice) = Task<SoftwareUpdateComponent> {
        parsedInfo = parsedInfo ?: run {
            val info = getUpdateFileInfo()
            if (info?.release != null) {
                parseReleaseVersion(device, info, cancellationToken)
            } else {
                parseSinglePackageVersion(device, info, cancellationToken)
            }
        }
        parsedInfo!!
    }

    override fun sendPackages(
        device: BelrivioDevice,
        packages: List<SoftwareUpdateComponent>?
    ): Task<Unit> = sendInternal(device, packages, null)

    /**
     * lock is null when reached through sendPackages, so a fresh Mutex guards only this one read;
     * sendRelease passes a shared one so reads of sibling packages take turns on the archive.
     */
    private fun sendInternal(
        scanner: BelrivioDevice,
        packages: List<SoftwareUpdateComponent>?,
        lock: Mutex?
    ) = Task {
        PlatformLogger.info(TAG, "Starting to send software update to scanner $zipFile")
        val info = getUpdateFileInfo()
        if (info?.release != null) {
            PlatformLogger.info(TAG, "Sending Release...")
            sendReleaseAsync(scanner, packages, lock).await()
        } else {
            // A chunkSize of 0 comes from a maxSize of 32 or less; see chunkSize.
            if (chunkSize == 0) {
                throw Exception("Unknown Package size. Seems like the scanner is not supported")
            }
            // read fills wholeFileContent, the content behind filePath, before splitAndSend runs;
            // an error stored by read surfaces here.
            read(lock ?: Mutex(), scanner)
            splitAndSend(type(scanner).await()).await()
        }
    }

    /**
     * Sends the chosen packages one at a time, each through a nested instance on its archive
     * entry, awaiting each before the next starts. A package whose name matches no entry is
     * skipped, and an empty list sends nothing and never reaches the packageFiles check.
     */
    private fun sendReleaseAsync(
        scanner: BelrivioDevice,
        packages: List<SoftwareUpdateComponent>?,
        lock: Mutex?
    ) = Task {
        // Keeps the packages whose requirement check reports isSuccessful. Only those are sent.
        val packages =
            packages.orEmpty().filter { parseFileInfoForRequirements(scanner, it).isSuccessful }
        // packageFiles is null until parseReleaseVersion has run, in which case the first package
        // throws.
        packages.forEach { info ->
            packageFiles?.let { files ->
                val file = files.entries.find { it.value.name == info.name }
                file?.let {
                    // The nested instance gets this instance's maxSize and chunkSender; its
                    // progress lambda copies each report into updateState before forwarding it.
                    UpdateFileSenderStrategy(
                        getDoubleZip { zip -> zip.entry(it.key) },
                        maxSize,
                        packageSender,
                        // The release's own progress follows its packages, so its final report is not 0%.
                        progressListener = { p ->
                            updateState.type = p.type; updateState.isSending = p.isSending; updateState.progressPercent = p.progressPercent
                            updateState.remainingTimeInSec = p.remainingTimeInSec; progressListener?.invoke(p)
                        },
                        cancellationToken = cancellationToken
                    ).sendPackages(scanner, listOf(info)).await()
                }
            } ?: throw IllegalStateException("Cannot send updates because no files are present. Did you call fileInfoForDevice first?")
        }
    }

    /**
     * Refuses release archives, whose content is sent package by package instead.
     */
    override fun splitAndSend(type: UpdateType) = Task<Unit> {
        if (getUpdateFileInfo()?.release != null) {
            throw SimpleException("splitAndSend() should not be called for a release file")
        }

        PlatformLogger.info(TAG, "Start Split + Send")
        super.splitAndSend(type).await()
    }

    // The names this class calls its own members by.
    private val packageSender: ChunkSender get() = chunkSender
    private fun type(device: BelrivioDevice) = fetchFileType(device)
    /**
     * This is the call that fills packageFiles for a release, which both release send paths need.
     */
    fun fileInfoForDevice(device: BelrivioDevice) = fetchReleaseInfo(device)

    /**
     * For a single package, the type comes from the first package with no unsupportedBy issues for
     * the device's versions, which must be non-null. With no such package the string Unknown is
     * looked up; valueOf throws IllegalArgumentException for any type string that is not an
     * UpdateType name.
     */
    override fun fetchFileType(device: BelrivioDevice) = Task<UpdateType> {
        val info = getUpdateFileInfo()
        if (info?.release != null) {
            return@Task UpdateType.Release
        } else {
            val relevantPackage =
                getUpdateFileInfo()!!.packages?.firstOrNull { it.unsupportedBy(device.deviceVersions!!).isEmpty() }
            return@Task UpdateType.valueOf(relevantPackage?.type ?: "Unknown")
        }
    }

    // Opens the update file directly, or extracts it from an outer zip first.
    private suspend fun <T> getDoubleZip(block: suspend (HexFile) -> T): T {
        // Every Throwable, including one thrown by block itself or a cancellation, leaves as a
        // ProtocolException naming zipFile; a failure in the second branch is wrapped twice, once
        // by each catch.
        return try {
            PlatformLogger.info(TAG, "Opening Zip file $zipFile")
            // A .nimmstaupdate file is opened as the update zip itself; any other file must be an
            // outer zip containing release.nimmstaupdate.
            if (zipFile.extension() == "nimmstaupdate") {
                zipFile.extract(false) { outerZip ->
                    block.invoke(outerZip)
                }
            } else {
                try {
                    PlatformLogger.info(TAG, "Try double zip extraction")
                    zipFile.extract(false) { outerZip ->
                        outerZip.entry("release.nimmstaupdate").extract(false) { releaseZip ->
                            block.invoke(releaseZip)
                        }
                    }
                } catch (e: Throwable) {
                    PlatformLogger.debug(TAG, "Error on double zip extraction")
                    e.handle()
                    throw ProtocolException(
                        zipFile.fileName(),
                        "Cannot load Update File ${zipFile.fileName()}. Make sure you select an *.nimmstaupdate file. Reason: ${e.userMessage()}",
                        e
                    )
                }
            }
        } catch (e: Throwable) {
            e.handle()
            throw ProtocolException(
                zipFile.fileName(),
                "Cannot load Update File ${zipFile.fileName()}. Make sure you select an *.nimmstaupdate file. Reason: ${e.userMessage()}",
                e
            )
        }
    }

    /**
     * Goes through getDoubleZip, so any read or parse failure comes out as a ProtocolException.
     */
    private suspend fun getUpdateFileInfo(): UpdateFileInfo? {
        if (updateFileInfo != null) {
            return updateFileInfo
        }

        return getDoubleZip { zipFile ->
            readInfoFromZip(zipFile)
        }.also { updateFileInfo = it }
    }

    private suspend fun readInfoFromZip(zipFile: HexFile): UpdateFileInfo? {
        // A missing info.json is an error rather than null; the message names this.zipFile, the
        // archive, not the entry passed in.
        if (!zipFile.entry("info.json").exists()) {
            throw ProtocolException(
                this.zipFile.fileName(),
                "BELRIVIOUpdate file seems to be corrupted: info.json missing"
            )
        }
        // decodeToString reads the bytes as UTF-8.
        return zipFile.entry("info.json").readBytes().decodeToString().let {
            UpdateFileInfo.fromJson(it.toString())
        }
    }

    /**
     * Only rewrites a failed package on a device that supports multi update: if every issue in its
     * ProtocolException is a soft PACKAGE issue with a known update type, it returns a copy with
     * no error whose last argument is the set of those types. Every other case returns packageInfo
     * unchanged.
     */
    private suspend fun parseFileInfoForRequirements(
        scanner: BelrivioDevice,
        packageInfo: SoftwareUpdateComponent
    ): SoftwareUpdateComponent {
        val isSupported = scanner.supportsMultiUpdate()
        if (!isSupported || packageInfo.isSuccessful) {
            return packageInfo
        }
        val error = packageInfo.error
        if (error !is ProtocolException) {
            // Cannot decide what we can pre-install
            return packageInfo
        }
        // With issues null, any yields null, the comparison is false, and the package is rewritten
        // with an empty set.
        if (error.issues?.any { it.moduleType != UpdateCategory.PACKAGE || !it.isSoft || it.softwareUpdateType == null } == true) {
            // Package is not directly installable
            return packageInfo
        }
        return SoftwareUpdateComponent(
            packageInfo.name,
            packageInfo.installVersion,
            packageInfo.type,
            packageInfo.isEnabled,
            packageInfo.isForced,
            null,
            error.issues.orEmpty()
                .filter { it.isSoft }
                .map { it.softwareUpdateType!! }
                .toSet()
        )
    }

    /**
     * Builds the group from every .nimmstaupdate entry, each parsed by a nested instance; a
     * packageFiles map already set is reused instead of scanning again.
     */
    private suspend fun parseReleaseVersion(
        scanner: BelrivioDevice,
        info: UpdateFileInfo,
        cancelToken: CancelSignal?
    ): SoftwareUpdateGroup {
        // Sorting is by plain string order before the case-insensitive filter: entries
        // b.nimmstaupdate, A.NIMMSTAUPDATE and info.json leave A.NIMMSTAUPDATE then
        // b.nimmstaupdate, since uppercase sorts first. toMap keeps that order.
        return getDoubleZip { zipFile ->
            val sortedVersions = packageFiles ?: zipFile.fileNames()
                .sorted()
                .filter { fileName ->
                    fileName.lowercase(Locale.getDefault()).endsWith(".nimmstaupdate")
                }
                .mapNotNull {
                    // Only UpdateFileException drops an entry, which parseSinglePackageVersion
                    // throws for an info.json without packages; any other error, such as a failed
                    // nested archive read, ends the whole parse.
                    try {
                        // The nested instance gets payloadSize as its maxSize and no progress
                        // listener.
                        val packageInfo = UpdateFileSenderStrategy(
                            zipFile.entry(it),
                            payloadSize,
                            packageSender
                        ).fileInfoForDevice(scanner).await()
                        it to parseFileInfoForRequirements(scanner, packageInfo)
                    } catch (exc: UpdateFileException) {
                        // Package is not parseable
                        null
                    }
                }.toMap()
            // Stored before the checks below, so a map that fails them keeps failing on later
            // calls.
            packageFiles = sortedVersions
            // Cancellation is checked only once every entry has been parsed.
            cancelToken?.rethrowIfCancelled()
            if (sortedVersions.isEmpty()) {
                throw ProtocolException(
                    this.zipFile.fileName(),
                    "Update package does not contain any update file. Please try different one."
                )
            }
            // Two entries whose components share a name, say both Firmware, give 1 distinct name
            // for 2 entries and are refused.
            if (sortedVersions.values.map { it.name }
                    .distinct().size != sortedVersions.size) {
                throw ProtocolException(
                    this.zipFile.fileName(),
                    "Update package does contain duplicated packages. This is not supported right now."
                )
            }
            val release = info.release!!
            // For entries parsed by parseSinglePackageVersion, isEnabled and isForced are its
            // fourth and fifth arguments, the newer and older version checks; all never sees an
            // empty map because of the check above.
            val hasUpdate = sortedVersions.values.any { it.isEnabled }
            val isForcedUpdate = sortedVersions.values.all { it.isForced }
            val isSupported = scanner.supportsMultiUpdate()
            SoftwareUpdateGroup(
                release.name,
                release.version,
                UpdateType.Release,
                hasUpdate,
                isForcedUpdate,
                null,
                isSupported,
                sortedVersions.values.toList(),
                if (!scanner.supportsMultiUpdate()) {
                    // Without multi update only the first enabled package in sorted order is
                    // preselected, giving zero or one entries; otherwise every enabled package is.
                    sortedVersions.values.firstOrNull { it.isEnabled }?.let { listOf(it) }
                        .orEmpty()
                } else {
                    sortedVersions.values.filter { it.isEnabled }
                }
            )
        }
    }

    /**
     * Incompatibility is returned inside the component as its error rather than thrown; a missing
     * package list, several compatible packages, other file types or an unknown type throw.
     */
    private suspend fun parseSinglePackageVersion(
        scanner: BelrivioDevice,
        info: UpdateFileInfo?,
        cancelToken: CancelSignal?
    ): SoftwareUpdateComponent {
        // Thrown as UpdateFileException so parseReleaseVersion can skip such an entry.
        if (info?.packages.isNullOrEmpty()) {
            throw UpdateFileException(zipFile.fileName())
        }
        // Reads device versions from the connection once per package, while the rest of this
        // method uses scanner.deviceVersions.
        val compatiblePackages = info.packages.filter {
            it.unsupportedBy(
                scanner.connectionManager.readDeviceVersions(cancelToken).await()
            ).isEmpty()
        }
        if (compatiblePackages.size > 1) {
            throw ProtocolException(
                zipFile.fileName(),
                "Currently we only support packages with one update supported per package. Please update BELRIVIO App."
            )
        }
        // Also holds when no package is compatible.
        if (!compatiblePackages.all {
                it.fileName.endsWith(".hex") || it.fileName.endsWith(".uwc")
            }) {
            throw ProtocolException(
                zipFile.fileName(),
                "Currently we only support nimmstaupdate files containing hex or uwc files."
            )
        }
        // The type comes from the first listed package, even when a different package is the
        // compatible one.
        val type = try {
            UpdateType.valueOf(info.packages[0].type)
        } catch (e: Throwable) {
            throw ProtocolException(
                zipFile.fileName(),
                "Currently we only support DecoderBoard, Firmware, BLEScript and Bootloader Updates as nimmstaupdate."
            )
        }

        // With a compatible package its unmet requirements are reported; without one, the issues
        // of the whole info are.
        val issues = if (compatiblePackages.isNotEmpty()) {
            compatiblePackages.first().unmetBy(scanner.deviceVersions!!)
        } else {
            info.compatibilityIssues(scanner.deviceVersions!!)
        }
        // Issues of types Bootloader and Firmware give a message ending in Please upgrade the
        // following first: Bootloader,Firmware.
        val exception = if (issues.isNotEmpty()) {
            ProtocolException(
                zipFile.fileName(),
                "BELRIVIOUpdate package not compatible with current device. Please upgrade the following first: ${issues.joinToString(
                    separator = ",",
                    transform = { issue -> issue.softwareUpdateType.toString() }
                )}.",
                issues = issues
            )
        } else {
            // Don't set this variable as the file is compat
            null
        }
        PlatformLogger.info(TAG, info.toString())
        val packageInfo = compatiblePackages.firstOrNull() ?: info.packages[0]
        // 1 means newer than the device and -1 older; any other result leaves both flags false.
        val isNewerVersion = packageInfo.compareVersionTo(scanner.deviceVersions!!) == 1
        val isOlderVersion = packageInfo.compareVersionTo(scanner.deviceVersions!!) == -1
        return SoftwareUpdateComponent(
            packageInfo.name,
            packageInfo.version,
            type,
            isNewerVersion,
            isOlderVersion,
            exception,
            emptySet()
        )
    }

    /**
     * Loads the package file once into wholeFileContent, a .hex file through HexReader and a .uwc
     * file byte by byte as hex. Failures inside the try are stored and rethrown on this and every
     * later call.
     */
    suspend fun read(lock: Mutex, scanner: BelrivioDevice) {
        if (getUpdateFileInfo()?.release != null) {
            throw SimpleException("read() should not be called for a release file")
        }

        // Later calls, such as the one sendInternal makes after sendRelease has read a package,
        // return at once unless an error was stored; a call made while the first is still
        // suspended does not wait for it.
        if (!readStarted) {
            try {
                readStarted = true
                updateState.progressPercent = 0
                updateState.type = type(scanner).await()
                progressListener?.invoke(updateState)
                PlatformLogger.info(TAG, "Start Reading $zipFile")

                // Set by the extraction block to the name of the package file that was read
                lateinit var filename: String
                // Only archive access holds the lock; parsing runs outside it. first throws when
                // no package suits the device, which getDoubleZip turns into a ProtocolException.
                val byteArray = lock.withLock {
                    getDoubleZip { zip ->
                        val packageFile = getUpdateFileInfo()!!.packages!!.first {
                            it.unsupportedBy(scanner.deviceVersions!!).isEmpty()
                        }
                        filename = packageFile.fileName
                        zip.entry(filename).readBytes()
                    }
                }
                PlatformLogger.debug(TAG, "Got file contents, now parsing...")

                // filename is set here, because reaching this line means the locked block
                // completed.
                if (filename.endsWith(".hex")) {
                    val hexReader = HexReader(
                        byteArray.decodeToString(),
                        cancellationToken,
                        progressHandler = { fileReadPercent ->
                            updateState.progressPercent = fileReadPercent
                            progressListener?.invoke(updateState)
                        }
                    )
                    // Progress during parsing comes from the HexReader handler above.
                    hexReader.read()
                    wholeFileContent.append(hexReader.output.toString())
                } else if (filename.endsWith(".uwc")) {
                    var i = 0
                    byteArray.forEach { byte ->
                        wholeFileContent.append((byte.toInt() and 0xFF).toHexByteString())

                        // Scales to 0 through 9: for 1000 bytes, i 0 to 99 gives 0, i 100 gives 1
                        // and i 999 gives 9. Each change notifies the listener and suspends 50 ms,
                        // so nine changes add about 450 ms. An empty file skips the loop, so size
                        // 0 is never divided by.
                        val percent = i * 10 / byteArray.size
                        if (updateState.progressPercent != percent) {
                            updateState.progressPercent = percent
                            progressListener?.invoke(updateState)
                            delay(50)
                        }
                        i += 1
                    }
                } else {
                    throw ProtocolException(zipFile.fileName(), "Unsupported type")
                }
                PlatformLogger.debug(TAG, "Reading done")
            } catch (e: Throwable) {
                // Catches everything, cancellation included, so read never throws from here
                // directly.
                readError = e
            }
        }

        readError?.let {
            throw it
        }
    }


    /** Listener called on update progress/progress update available. */
    private inner class ProgressListener : (Int) -> Unit

    {
        override fun invoke(progressInPercent: Int) = notifyProgress(progressInPercent)
        fun notifyProgress(progressInPercent: Int)
        {
            // Writes into the shared progress object, then passes that same object to
            // progressListener.
            progress.progressPercent = progressInPercent
            progressListener?.invoke(progress)
        }
    }

    /**
     * Combines the progress of several nested instances into this instance's progress.
     */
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
            // Sending counts only while every selected package is sending.
            progress.isSending = selectedPackages.all{it.progress.isSending}

            if (progress.isSending) {
                // Weighted by each package's progress.percent: 40% with weight 1 and 80% with
                // weight 3 give (40 + 240) / 4 = 70.
                progress.progressPercent =
                selectedPackages
                    .sumOf { it.progress.progressPercent * it.progress.percent } /
                        selectedPackages.sumOf { it.progress.percent }
                // The slowest package sets the remaining time.
                progress.remainingTimeInSec =
                selectedPackages
                    .maxOf { it.progress.remainingTimeInSec }
            } else {
                // Plain integer average otherwise: 100 and 50 give 75; an empty list throws
                // ArithmeticException.
                progress.progressPercent =
                selectedPackages.sumOf { it.progress.progressPercent } / selectedPackages.size
            }

            progressListener?.invoke(progress)

        }
    }

    /**
     * Runs block on the extracted outer zip without looking for an inner one.
     */
    private suspend fun doubleZipInvoker(
        outerZipFile: HexFile,
        block: (suspend (HexFile) -> Any)
    ): Any
    {
        return outerZipFile.extract(false) {outerZip -> block(outerZip)}
    }

    /**
     * Runs block on the one .nimmstaupdate entry of an outer zip; zero or several matches throw
     * FileNotFoundException.
     */
    private suspend fun innerZipExtractor(
        outerZipFile: HexFile,
        block: suspend (HexFile) -> Any
    ): Any
    {
        // Nothing is read until toList or first collects this flow.
        val innerZipCandidates = outerZipFile.entries()
            .filter { it.extension() == "nimmstaupdate" }

        if (innerZipCandidates.toList().size != 1) throw FileNotFoundException("Cannot find the single .nimmstaupdate file in zip")

        // Collects the filtered entries again to take the single match
        val innerZipFile = innerZipCandidates.first()

        PlatformLogger.info(tag, "Opening inner Zip file $innerZipFile")


        return innerZipFile.extract(false) {
            innerZip -> block(innerZip)
        }
    }

    /**
     * Picks the first package with no compatibilityIssues for the device and returns that entry's
     * bytes; a null package list gives a NullPointerException and no compatible package a
     * NoSuchElementException.
     */
    private suspend fun readFileContent(zipFile: HexFile, device: BelrivioDevice): ByteArray
    {
        val updateInfo: UpdateFileInfo = getUpdateFileInfo()!!

        val availablePackage =
            updateInfo.packages
                ?.first {it.compatibilityIssues(device.deviceVersions!!).isEmpty()}

        val packageFileName = availablePackage!!.fileName

        return zipFile.entry(packageFileName).readBytes()
    }

    /**
     * Reads all chosen packages first, one after another under one shared Mutex, then starts every
     * send together through Task.all. The whole run sits inside getDoubleZip, so any failure,
     * including a rejected selection, comes out as a ProtocolException.
     */
    private suspend fun sendRelease(device: BelrivioDevice, packages: List<SoftwareUpdateComponent>?, mutex: Mutex?): Unit = Task(block = {
        getDoubleZip { file ->
            val _mutex = mutex ?: Mutex()
            // The parsed info must be a ReleaseFileInfo, or the cast throws.
            val release = fetchReleaseInfo(device).await() as ReleaseFileInfo
            // Only a sequential release accepts more than one package.
            if (release.isSequential == true) {
                //OK
            } else if (packages != null && packages.count() > 1) {
                throw InvalidArgumentException("You cannot multi update this device as it does not support it. Please only select one package.")
            }
            // Without an explicit selection the release's requiredChildren are used; a null list
            // passes the check below and selects nothing.
            val requiredConstraints = packages ?: release.requiredChildren
            if (requiredConstraints?.any { !it.isSuccessful } == true) {
                throw InvalidArgumentException("You cannot select an unsupported package.")
            }
            // Assigned below; the progress listeners of the created strategies read it
            lateinit var selectedPackages: List<UpdateFileSenderStrategy>
            // Matches by equality with the parsed components, so the packages must come from
            // packageFiles, which fileInfoForDevice fills.
            val selectedKeys = packageFiles!!.filter {
                requiredConstraints?.contains(it.value) == true
            }.keys
            val _this = this@UpdateFileSenderStrategy
            selectedPackages = selectedKeys.map {
                // Each package reports through a lambda that ignores its argument and averages all
                // siblings: 100, 50 and 0 give 50.
                UpdateFileSenderStrategy(file.entry(it), payloadSize, _this.chunkSender, _this.cancellationToken) { _ ->
                    // Combines the progress of all selected packages into this strategy's progress
                    _this.progress.progressPercent = selectedPackages.sumBy { it.progress.progressPercent } / selectedPackages.size
                    _this.progressListener?.invoke(_this.progress)
                }
            }
            // Reads run in order here; each sendInternal below calls read again, which then only
            // rethrows a stored error.
            selectedPackages.forEach { it.read(_mutex, device) }
            // Sends run concurrently and share _mutex, which only guards reads that are already
            // done.
            Task.all(selectedPackages.map { it.sendInternal(device, null, _mutex) }).await()
            Unit
        }
    }).await()
}


/**
 * Stringifies the issue.
 * @return the stringified issue.
 */
internal val CompatibilityIssue.IssueStringMapper: ((CompatibilityIssue) -> CharSequence)
    get() = {it.toString()}
