/*
 * Abstract base for a platform scanner that runs a set of scan jobs and caches the latest record
 * per device address; subclasses supply the actual start and stop calls. Platform results go into
 * a bounded channel. A coroutine on the main thread's single-thread scope drains that channel,
 * updates the cache, fans results out to every job through informJobs and expires old entries.
 * Adding or removing a job triggers a debounced refresh, which under a mutex decides whether to
 * start, stop or restart scanning, using high power when any job is continuous. While started, a
 * repeating check task restarts scanning when results go quiet or the session is older than
 * staleRefreshSeconds, and stops it when scanning is disabled.
 */
package app.scan.job

import app.address.ScanCallback2
import app.address.ScanCallback2.ScanRecord2
import app.address.ScanCallback2.ScanStopReason
import app.address.ScanService
import app.address.ConnectionCode
import app.address.DeviceAddress
import app.atomic.AtomicVar
import app.coroutine.bridge.MainThread
import app.coroutine.bridge.Task
import app.error.handling.developerMessage
import app.error.handling.handle
import ble.exception.gatt.GattException
import ble.exception.gatt.MissingPermissionsException
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The platform scanner's callback. */
typealias ScanResultCallback = ScanJobCallback

abstract class ScannerWithScanJobsAndCache : ScanService {
    /**
     * Called from startJob and again before each start in startScanningIfNeeded; the default does
     * nothing.
     */
    open fun prepare() {}

    /**
     * Called from startJob after prepare and before the job object is built.
     */
    open fun onAddingJob() {}

    /**
     * Called only from startScanningIfNeeded, after started is already true; results and errors
     * come back through the given callback.
     */
    protected abstract fun startScanning(highPower: Boolean, callback: ScanResultCallback)

    /**
     * Called only while started and only if isEnabled(); anything it throws is recorded to
     * analytics, not rethrown.
     */
    protected abstract fun stopScanning()

    companion object {
        private val TAG = ScannerWithScanJobsAndCache::class.simpleName!!
        // Cached records older than this are dropped by cleanUpCurrentList.
        val lostTimeoutSeconds = 2.seconds
        val restartDelaySeconds = 2.seconds
        // The check task runs every 1 s in high-power mode and every 7 s in low-power mode; the 7
        // s value is also the silence limit that triggers a restart.
        val highPowerCheckSeconds = 1.seconds
        val lowPowerCheckSeconds = 7.seconds
        // A session started longer ago than this is restarted, both by the check task and by
        // internalRefreshScanning.
        val staleRefreshSeconds = 120.seconds
        /** The lost timeout in milliseconds, for the scan jobs. */
        val cacheDuration: Double get() = lostTimeoutSeconds.milliseconds
    }

    val isStarted get() = started
    /**
     * Pairs starts with stops: set by startScanningIfNeeded and cleared only by
     * stopScanningByState, so stopScanning runs at most once per start.
     */
    private var started = false
    /**
     * Start time of the current session; the silence check falls back to it before any result
     * arrives.
     */
    private var lastRefresh: DateTime? = null
    private var checkTask: Task<*>? = null
    private var lastScanResultTime: DateTime? = null
    /**
     * Set when a stall is reported through notifyStopped(false); the next received result reports
     * recovery and clears it.
     */
    private var stoppedByError = false
    /**
     * Debounce flag: while a delayed refresh is pending, further refreshScanning calls are
     * ignored.
     */
    private var refreshInProgress = false

    /**
     * Capacity 20; trySend drops a result when the buffer is full instead of blocking the platform
     * callback.
     */
    private val scanResults = Channel<ScanResultInfo>(20)

    inner class InternalScanCallback : ScanResultCallback {
        // Each job is marked inactive and told of the error, and only after all jobs are informed
        // is a refresh scheduled 300 ms later.
        override fun onError(exception: Throwable) {
            informJobs { job ->
                job.setActive(false)
                job.callback.onScanError(job, exception)
            }.onComplete {
                refreshScanning(300.milliseconds)
            }
            Platform.analytics.recordException(exception)
        }

        override fun onScanResult(info: ScanResultInfo) {
            scanResults.trySend(info)
        }
    }

    /**
     * Serializes internalRefreshScanning so two refreshes cannot interleave their stop and start
     * steps.
     */
    private val refreshMutex = Mutex()

    /**
     * Despite the name, this holds the latest scan record per device address, not jobs.
     */
    private var scanJobsByDevice = AtomicVar(hashMapOf<DeviceAddress, ScanRecord2>())

    private val scanJobs = AtomicVar(hashSetOf<ScanJobImpl>())

    private var highPowerScan = true

    /**
     * scanResults is declared above this block, so it is initialized before the loop reads it;
     * UNDISPATCHED runs the loop at once, up to its first receive.
     */
    init {
        val s = MainThread.INSTANCE.singleThreadScope()
        s.launch(start = CoroutineStart.UNDISPATCHED) {
            checkScanResultChannelContinuously()
        }
    }

    private val scanCallback = InternalScanCallback()

    /**
     * Copies the job set under its lock, so callbacks may add or remove jobs safely; a throwing
     * callback is handled and the remaining jobs are still called.
     */
    protected fun informJobs(callback: (ScanJobImpl) -> Any): Task<Unit> {
        return Task {
            val jobs = scanJobs.withLockAsync {
                it.toSet()
            }
            jobs.forEach {
                try {
                    callback(it)
                } catch (e: Throwable) {
                    handle(e)
                }
            }
        }
    }

    /**
     * false means scanning went quiet, so stoppedByError becomes true; true reports recovery and
     * clears it.
     */
    protected fun notifyStopped(stopped: Boolean) {
        stoppedByError = !stopped
        informJobs { job ->
            job.callback.onScanJobUpdated(job, stopped)
        }
    }

    /**
     * Coalesces requests: for example, three calls within 300 ms run internalRefreshScanning once.
     * On failure, the cache is emptied, each job receives the drained records and then the error,
     * and scanning stops with LostPermissions or Unknown.
     */
    protected fun refreshScanning(delay: TimeSpan = 300.milliseconds) {
        if (!refreshInProgress) {
            refreshInProgress = true
            Task {
                Task.delay(delay).await()
                // Cleared before the refresh runs, so a request made during the refresh schedules
                // another one instead of being lost.
                refreshInProgress = false
                try {
                    internalRefreshScanning()
                } catch (e: Throwable) {
                    PlatformLogger.info(
                        TAG,
                        "Could not start BLE scanning due to ${e.developerMessage}"
                    )
                    val jobsCopy = scanJobsByDevice.withLockBlocking {
                        it.values.toList().also { _ ->
                            it.clear()
                        }
                    }
                    informJobs { job ->
                        jobsCopy.forEach { info ->
                            job.callback.onScanRecordUpdated(job, info)
                        }
                        job.callback.onScanError(job, e)
                    }
                    val reason = when (e) {
                        is MissingPermissionsException -> ScanStopReason.LostPermissions
                        else -> ScanStopReason.Unknown
                    }
                    stopScanningByState(reason)
                }
            }.onError { handle(it) }
        }
    }

    /**
     * Clearing the flag forces a new delayed refresh even if one is already pending; the mutex
     * then runs them one after the other.
     */
    private fun restartScanning(delay: TimeSpan, reason: ScanStopReason? = null) {
        refreshInProgress = false
        stopScanningByState(reason)
        refreshScanning(delay)
    }

    /**
     * Does nothing when not started. started is reset in finally even if stopScanning throws. A
     * null reason stops without telling jobs, which is how a mode switch restarts quietly.
     */
    private fun stopScanningByState(reason: ScanStopReason?) {
        if (started) {
            checkTask?.cancel()
            try {
                if (isEnabled()) stopScanning()
            } catch (e: Throwable) {
                Platform.analytics.recordException(GattException("Could not stop scanning due to $e", e))
            } finally {
                started = false
            }
            if (reason != null)
                informJobs { job ->
                    job.callback.onScanStopped(job, reason)
                }
        }
    }

    /**
     * The interval is fixed at start; a power-mode change goes through startScanningIfNeeded,
     * which calls this again with the new interval.
     */
    private fun startCheckInterval() {
        checkTask?.cancel()
        checkTask = Task.repeat(
            delay = if (highPowerScan) {
                highPowerCheckSeconds
            } else {
                lowPowerCheckSeconds
            }
        ) { token ->
            token.releaseToken()
            if (isStarted) {
                // Restart when no scan result arrived recently or the last start is too old
                val lastScan = lastScanResultTime ?: lastRefresh
                // For example, in low-power mode, if the last result came 8 s ago, 8 > 7 s, so
                // scanning restarts after 1 s.
                if (lastScan != null) {
                    if (lastScan < DateTime.now() - lowPowerCheckSeconds) {
                        // Jobs are told of a stall only once until a new result clears
                        // stoppedByError.
                        if (!stoppedByError) {
                            notifyStopped(false)
                        }
                        restartScanning(highPowerCheckSeconds)
                    }
                }
                val refreshed = lastRefresh
                if (refreshed != null && refreshed < DateTime.now() - staleRefreshSeconds) {
                    restartScanning(highPowerCheckSeconds)
                }
                if (!isEnabled()) {
                    stopScanningByState(ScanStopReason.Disabled)
                }
            }
        }
    }

    /**
     * lastRefresh is set before the check task starts, so the task always has a baseline time.
     */
    private fun startScanningIfNeeded(highPower: Boolean) {
        if (!started) {
            prepare()
            highPowerScan = highPower
            lastRefresh = DateTime.now()
            started = true
            startScanning(highPower, scanCallback)
            startCheckInterval()
        }
    }

    fun removeJob(scanJob: ScanJobImpl) {
        Task {
            scanJobs.withLockAsync { it.remove(scanJob) }
            refreshScanning()
        }
    }

    /**
     * Replays the cached records to one job, or to every job when scanJob is null; nothing is sent
     * while not started.
     */
    suspend fun sendList(scanJob: ScanJobImpl?) {
        val records = scanJobsByDevice.withLockAsync { map -> map.map { it.value } }
        records.forEach { info ->
            if (this.started) {
                if (scanJob == null) {
                    informJobs { job ->
                        job.onDeviceFound(info)
                        job.onDeviceMatch(info)
                    }
                } else {
                    scanJob.onDeviceFound(info)
                    scanJob.onDeviceMatch(info)
                }
            }
        }
    }

    /**
     * The order matters: expired records are purged before the replay, so a new job never receives
     * stale devices. A continuous job then refreshes after 0 ms, others after 300 ms.
     */
    fun addJob(scanJob: ScanJobImpl) {
        Task {
            scanJobs.withLockAsync { it.add(scanJob) }
            cleanUpCurrentList()
            sendList(scanJob)

            refreshScanning((if (scanJob.isContinuous()) 0 else 300).milliseconds)
        }.onError { handle(it) }
    }


    /**
     * The owner passed to the job is this scanner; failures are logged and rethrown unchanged.
     */
    override fun startJob(
        delegate: ScanCallback2,
        timeoutMillis: Long,
        continuous: Boolean,
        target: ConnectionCode?
    ): ScanJobImpl {
        PlatformLogger.info(TAG, "Adding ScanJob with timeout ${timeoutMillis}ms")
        return try {
            prepare()
            onAddingJob()
            ScanJobImpl(delegate, timeoutMillis, continuous, target, this)
        } catch (e: Throwable) {
            PlatformLogger.info(TAG, "Adding ScanJob failed due to ${e.developerMessage}")
            throw e
        }
    }

    /**
     * Loops forever; a failure on one result is handled so the loop keeps draining.
     */
    suspend fun checkScanResultChannelContinuously() {
        while (true) {
            val info = scanResults.receive()
            try {
                PlatformLogger.info(
                    TAG,
                    "On Scan Result ${info.scanResult.name} RSSI: ${info.scanResult.signalStrength}"
                )
                lastScanResultTime = DateTime.now()
                scanJobsByDevice.withLockAsync {
                    // Non-lost results overwrite the cached record for that address key; LOST
                    // removes it and notifies jobs.
                    if (info.type != ScanResultInfo.ScanResultType.LOST) {
                        it[info.scanResult.address] = info.scanResult
                    } else {
                        it.remove(info.scanResult.address)
                        informJobs { job ->
                            job.onDeviceLost(info.scanResult)
                        }
                    }
                }
                // A LOST result removes the device but never counts as found or matched.
                if (info.type != ScanResultInfo.ScanResultType.LOST && started) {
                    informJobs { job ->
                        job.onDeviceFound(info.scanResult)
                        job.onDeviceMatch(info.scanResult)
                    }
                }
                cleanUpCurrentList()
                if (stoppedByError) {
                    notifyStopped(true)
                }
            } catch (e: Throwable) {
                handle(e)
            }
        }
    }

    /**
     * Records are collected first and removed afterwards, so the map is not changed while it is
     * iterated. When not started, every record is dropped. Otherwise, a record stamped 3 s ago
     * exceeds the 2 s limit and is removed with onDeviceLost.
     */
    suspend fun cleanUpCurrentList() {
        scanJobsByDevice.withLockAsync {
            val before: MutableMap<DeviceAddress, ScanRecord2> = mutableMapOf()
            it.forEach { (id, record) ->
                if (!isStarted ||
                    DateTime.fromUnix(record.timestamp) < DateTime.now() - lostTimeoutSeconds
                ) {
                    before[id] = record
                }
            }
            before.forEach { (id, record) ->
                it.remove(id)
                informJobs { job ->
                    job.onDeviceLost(record)
                }
            }
        }
    }

    /**
     * With no jobs it stops as StoppedByUser. With jobs, high power is chosen if any job is
     * continuous: one continuous and two other jobs give high power. When that continuous job
     * leaves, the mode differs, so scanning stops quietly and restarts in low power. A stale
     * session restarts the same way, and a disabled scanner stops as Disabled.
     */
    suspend fun internalRefreshScanning() {
        refreshMutex.withLock {
            PlatformLogger.info(TAG, "Refresh Scanning with jobs")
            val currentlyActiveJobs = scanJobs.withLockAsync { it.size }
            if (currentlyActiveJobs == 0) {
                PlatformLogger.info(TAG, "No Jobs")
                if (started) {
                    stoppedByError = false
                    stopScanningByState(ScanStopReason.StoppedByUser)
                }
            } else {
                if (isEnabled()) {
                    PlatformLogger.info(TAG, "Have Jobs")
                    val highPower = scanJobs.withLockAsync {
                        it.count { job -> job.isContinuous() }
                    }
                    val isHigh = highPower > 0
                    if (!started) {
                        startScanningIfNeeded(isHigh)
                    } else {
                        if (highPowerScan != isHigh
                            || lastRefresh.let { it != null && it < DateTime.now() - staleRefreshSeconds }
                        ) {
                            stopScanningByState(null)
                            startScanningIfNeeded(isHigh)
                        }
                    }
                } else {
                    stopScanningByState(ScanStopReason.Disabled)
                }
            }
        }
    }
}
