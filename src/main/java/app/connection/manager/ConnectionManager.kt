/*
 * Finds and connects to devices through a scanner, and passes device events on to registered
 * listeners. Each search wraps a CompletableDeferred in a Task and completes it from ScanCallback2
 * callbacks. connectAsyncInternal stops the scan at the first accepted record and hands that
 * record's device to connectWithRetries, which calls createNewConnectionAsync up to four times.
 * createNewConnectionAsync changes deviceTable only while holding mutex and awaits the device's
 * own connect after releasing it. A DeviceImpl registered there gets internalListener, which
 * forwards its events to the weakly held entries in listeners.
 */
package app.connection.manager

import app.address.Device
import app.address.DeviceEventListener
import app.address.DeviceImpl
import app.address.DeviceListener
import app.address.ScanCallback2
import app.address.ScanCallback2.ScanRecord2
import app.address.ScanCallback2.ScanStopReason
import app.address.ScanService
import app.address.ScanService.ScanJob
import app.address.ConnectionCode
import app.address.DeviceAddress
import app.atomic.AtomicVar
import app.atomic.WeakHolder
import app.scanner.barcode.ScanData as Barcode
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.DurationUnit
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Subscription
import app.coroutine.bridge.Task
import app.error.handling.handle
import app.policy.PolicyState
import ble.exception.ConnectionLimitException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import ble.exception.gatt.DeviceSearchTimeout
import com.belrivio.core.shared.layout.button.ButtonClickedEvent
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.RequestShutdown
import com.belrivio.core.shared.mellanor.event.ScanEvent
import com.belrivio.core.shared.mellanor.event.TouchEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import java.util.concurrent.CancellationException

abstract class ConnectionManager {

    /**
     * Maps each device type to at most one Device. createNewConnectionAsync changes it only while
     * holding mutex.
     */
    open val deviceTable = DeviceRegistry()

    /**
     * createNewConnectionAsync locks it with lock(null) and releases it with unlock(null) in a
     * finally block, so a thrown ConnectionLimitException still releases it.
     */
    protected val mutex = Mutex()

    abstract val isMultiDeviceAllowed: Boolean
    abstract fun allowsNewConnection(): Boolean
    abstract val scanner: ScanService
    abstract fun displayConnectionActivity(isReconnecting: Boolean = false): Task<Unit>

    private var mode = PolicyState.UNSUPPORTED

    /**
     * Only single-device mode gives a value here: the first of allDevices, or null when the table
     * is empty. In multi-device mode it is null.
     */
    open val singleDevice: Device?
        get() = if (!isMultiDeviceAllowed) {
            deviceTable.allDevices.firstOrNull()
        } else {
            null
        }

    /**
     * Each read calls closeConnection(false) on every connected device and combines those tasks
     * with Task.all.
     */
    open val devices: Task<*>
        get() {
            return Task.all(deviceTable.connectedDevices.map { it.closeConnection(false) })
        }

    /**
     * Entries are WeakHolders whose referent can disappear. Every read or change of the list goes
     * through one of AtomicVar's lock methods.
     */
    protected val listeners =
        AtomicVar<MutableList<WeakHolder<DeviceListener>>>(mutableListOf())

    /**
     * Reports scan records to deviceUpdate until the returned task is cancelled. The task ends on
     * its own only by failing, when the scan errors or stops for a reason other than
     * StoppedByUser.
     */
    open fun searchForDevices(
        cancel: CancelSignal? = null,
        deviceUpdate: (ScanRecord2, DeviceChangeType) -> Unit,
    ): Task<Unit> {
        val completer = CompletableDeferred<Unit>()
        val task = Task(completer, cancel)
        val scanner = this.scanner
        // Local to one call, so each new search reports ADD again for every address. Nothing
        // removes addresses from it, so an address reported as REMOVE and then found again gets
        // UPDATE.
        val visibleDevices = HashSet<DeviceAddress>()
        // The last argument carries the ConnectionCode filter in connectAsyncInternal. Passing
        // null here scans without a filter.
        val job = scanner.startJob(
            object : ScanCallback2 {
                override fun onScanJobUpdated(scanJob: ScanJob, isUpdating: Boolean) {
                    super.onScanJobUpdated(scanJob, isUpdating)
                }

                override fun onScanFound(
                    scanJob: ScanJob,
                    scanRecord: ScanRecord2,
                ) {
                    // The first record for an address is reported as ADD and later ones as UPDATE.
                    val type = if (visibleDevices.contains(scanRecord.address)) {
                        DeviceChangeType.UPDATE
                    } else {
                        visibleDevices.add(scanRecord.address)
                        DeviceChangeType.ADD
                    }
                    deviceUpdate(scanRecord, type)
                }

                override fun onScanError(scanJob: ScanJob, error: Throwable) {
                    completer.completeExceptionally(error)
                }

                override fun onScanStopped(scanJob: ScanJob, reason: ScanStopReason) {
                    super.onScanStopped(scanJob, reason)
                    // A user stop is the normal end of a search, so completion is left to the
                    // onCancel handler below.
                    if (reason != ScanStopReason.StoppedByUser) {
                        completer.completeExceptionally(reason.cause)
                    }
                }

                override fun onScanRecordUpdated(scanJob: ScanJob, scanRecord: ScanRecord2) {
                    super.onScanRecordUpdated(scanJob, scanRecord)
                    // Every record update is passed on as REMOVE.
                    deviceUpdate(scanRecord, DeviceChangeType.REMOVE)
                }
            }, 0L, true, null
        )
        // Cancelling the task stops the job and fails the deferred with a CancellationException,
        // so anyone awaiting the task resumes.
        task.token.onCancel {
            job.stop()
            completer.completeExceptionally(CancellationException("Cancelled"))
        }
        return task
    }

    /**
     * Adds a listener and returns a Subscription so you can unsubscribe easily.
     */
    open fun addListener(eventHandler: DeviceListener): Subscription {
        // The Subscription removes this same holder, so unsubscribing affects only this
        // registration. If the handler was already listed, this holder is never added and the
        // subscription's remove changes nothing.
        val holder = WeakHolder(eventHandler)
        listeners.withLockBlocking { listeners ->
            if (listeners.find { it.get() === eventHandler } == null) {
                listeners.add(holder)
            }
        }
        return Subscription.COMPANION.create {
            listeners.withLockBlocking { current ->
                current.remove(holder)
            }
        }
    }

    /**
     * Removes a listener from the list of listeners.
     *
     * @param listener the listener to remove
     */
    open fun removeListener(listener: DeviceEventListener) {
        unregisterListener(listener)
    }

    /**
     * Removes a listener from the list of listeners.
     *
     * @param eventHandler the listener to remove
     */
    open fun unregisterListener(eventHandler: DeviceListener) {
        listeners.withLockBlocking {
            // Also drops holders whose referent is gone, so each removal prunes dead weak entries.
            it.removeAll { current ->
                current.get() === null || current.get() === eventHandler
            }
        }
    }

    /*
     * Connect to a device
     *
     */
    fun connect(address: DeviceAddress): Task<Device> {
        // Passes no cancel signal, callbacks or timeout. The search runs until a matching record
        // arrives, the scan fails, or the scan stops for a reason other than StoppedByUser.
        return connectAsync(address, timeoutMilliseconds = null)
    }

    /**
     * Takes interface callbacks and a millisecond Long instead of lambdas and a Duration. For
     * example, 1500 becomes 1500.milliseconds, which connectAsyncInternal turns into a 1.5 second
     * sleep.
     */
    open fun connectAsync(
        address: DeviceAddress,
        cancel: CancelSignal? = null,
        scanRecordCallback: ScanRecordCallback? = null,
        timeoutMilliseconds: Long? = null,
        booleanCallback: BooleanCallback? = null,
    ): Task<Device> {
        return connectAsyncInternal(
            address, cancel,
            {
                scanRecordCallback?.onScanRecord(it)
            },
            timeoutMilliseconds?.milliseconds,
            {
                booleanCallback?.onResult(it)
            }
        )
    }

    /**
     * Connect to a specific device.
     *
     * @param connectionCode The ConnectionCode to link to the device
     * @param cancel task canceler
     * @param scanRecordCallback Used to keep track of which ConnectionCode corresponds to which device
     * @param timeout timeout for finding the device
     * @param booleanCallback Called with the state updates of the scan job
     * @return The device that is connected to
     */
    open fun connectAsync(
        connectionCode: ConnectionCode,
        cancel: CancelSignal? = null,
        scanRecordCallback: ((ScanCallback2.ScanRecord2) -> Unit?)? = null,
        timeout: Duration? = null,
        booleanCallback: ((Boolean) -> Unit?)? = null
    ): Task<Device> {
        return connectAsyncInternal(connectionCode, cancel, scanRecordCallback, timeout, booleanCallback)
    }

    /**
     * Connect to a specific device.
     *
     * @param address The device address to link to the device
     * @param cancel task canceler
     * @param scanRecordCallback Used to keep track of which DeviceAddress corresponds to which device
     * @param timeout timeout for finding the device
     * @param booleanCallback Called with the state updates of the scan job
     * @return The device that is connected to
     */
    open fun connectAsync(
        address: DeviceAddress,
        cancel: CancelSignal? = null,
        scanRecordCallback: ((ScanCallback2.ScanRecord2) -> Unit?)? = null,
        timeout: Duration? = null,
        booleanCallback: ((Boolean) -> Unit?)? = null
    ): Task<Device> {
        return connectAsyncInternal(address, cancel, scanRecordCallback, timeout, booleanCallback)
    }

    /**
     * A ConnectionCode is passed to the scanner as a service filter and any found record is accepted.
     * A DeviceAddress scans everything and accepts only a record whose address equals it. Any other
     * type throws.
     */
    protected open fun connectAsyncInternal(
        connectionInfo: Any,
        cancel: CancelSignal?,
        scanRecordCallback: ((ScanCallback2.ScanRecord2) -> Unit?)?,
        timeout: Duration?,
        booleanCallback: ((Boolean) -> Unit?)?,
    ): Task<Device> {
        // Any other type skips everything below and reaches the throw before a scan starts.
        if (connectionInfo is ConnectionCode || connectionInfo is DeviceAddress) {
            val completer = CompletableDeferred<Device>()
            val task = Task(completer, cancel)

            // Assigned inside the Task body below. It stays null if the task was already cancelled
            // when that body ran, hence the ?. in onCancel.
            var scanJob: ScanJob? = null

            // Null for a ConnectionCode, so onScanResult accepts the first record it gets.
            val deviceAddress = connectionInfo as? DeviceAddress

            // When the timeout fires first, the task is cancelled with a search timeout rather than a
            // plain cancellation.
            val timeoutTask = if (timeout != null) {
                // The timeout is converted to fractional seconds, for example 250 ms becomes 0.25.
                Task.sleepSeconds(timeout.toDouble(DurationUnit.SECONDS)).onSuccess {
                    // Skipped when the task is already cancelled, so an earlier cancellation cause
                    // is not replaced.
                    if (!task.isCancelled) {
                        task.cancelWithCause(DeviceSearchTimeout("Could not find device in time."))
                    }
                }
            } else {
                null
            }

            val scanCallback = object : ScanCallback2 {
                override fun onScanJobUpdated(scanJob: ScanJob, isUpdating: Boolean) {
                    super.onScanJobUpdated(scanJob, isUpdating)
                    // Relays the scan job's updating flag to booleanCallback.
                    booleanCallback?.invoke(isUpdating)
                }

                override fun onScanResult(
                    scanJob: ScanJob,
                    scanRecord: ScanCallback2.ScanRecord2,
                ) {
                    val address = deviceAddress
                    // With an address given, records from other devices are ignored and the scan
                    // keeps running.
                    if (address != null && scanRecord.address != address) {
                        return
                    } else {
                        // The scan is stopped at the first accepted record, before any connection
                        // attempt.
                        scanJob.stop()
                        // If cancellation arrived during the scan, no connection is attempted.
                        if (task.isCancelled) {
                            completer.completeExceptionally(CancellationException("Cancelled"))
                        } else {
                            // The device was found in time, so the timeout must no longer cancel
                            // the task.
                            timeoutTask?.cancel()
                            val device = scanRecord.device
                            // Called before connecting, so scanRecordCallback sees the record even
                            // if the connection then fails.
                            scanRecordCallback?.invoke(scanRecord)

                            // task.token carries this task's cancellation into every retry.
                            connectWithRetries(device, task.token)
                                .onComplete {
                                    try {
                                        // orThrow rethrows a failed result so the catch passes it
                                        // to the deferred. On success the task completes with the
                                        // device taken from the scan record.
                                        it.orThrow
                                        completer.complete(device)
                                    } catch (error: Throwable) {
                                        completer.completeExceptionally(error)
                                    }
                                }
                        }
                    }
                }

                override fun onScanError(scanJob: ScanJob, error: Throwable) {
                    completer.completeExceptionally(error)
                }

                override fun onScanStopped(scanJob: ScanJob, reason: ScanStopReason) {
                    super.onScanStopped(scanJob, reason)
                    // Any stop ends the timeout. A stop not requested by the user fails the
                    // connect with the stop's cause.
                    timeoutTask?.cancel()
                    if (reason != ScanStopReason.StoppedByUser) {
                        completer.completeExceptionally(reason.cause)
                    }
                }

                override fun onScanRecordUpdated(scanJob: ScanJob, scanRecord: ScanCallback2.ScanRecord2) {
                    super.onScanRecordUpdated(scanJob, scanRecord)
                }
            }

            // A failure thrown by startJob inside this Task reaches the returned task through
            // onError. The as? cast passes the code as the scan filter, or null for an address.
            Task<Unit>(null) {
                if (!task.isCancelled) {
                    scanJob = scanner.startJob(
                        scanCallback,
                        0L,
                        true,
                        connectionInfo as? ConnectionCode
                    )
                }
            }.onError {
                completer.completeExceptionally(it)
            }

            // Also runs when the timeout calls cancelWithCause. The isActive check leaves an
            // already delivered device or error untouched.
            task.token.onCancel {
                scanJob?.stop()
                timeoutTask?.cancel()
                if (completer.isActive) {
                    completer.completeExceptionally(CancellationException("Cancelled"))
                }
            }

            return task
        }

        // Thrown directly from the call, not delivered through a Task.
        throw IllegalArgumentException("connectionInfo must be either DeviceAddress or ConnectionCode")
    }

    /**
     * Registers through addListener and returns its Subscription.
     */
    open fun subscribe(
        listener: DeviceEventListener,
    ): Subscription {
        return addListener(listener)
    }

    /**
     * Registers device under its deviceType and connects it. If a device of that type is already
     * connected, it does nothing and completes without error. If a device of that type is still
     * connecting, it is reused instead of device; otherwise the limits are checked and device
     * replaces the entry.
     */
    fun createNewConnectionAsync(device: Device, cancel: CancelSignal?): Task<Unit> {
        return Task<Unit>(cancel) {
            var task: Task<*>? = null
            // Held only for the table work. The connect task is awaited after unlock, so a slow
            // connect does not hold up other callers.
            mutex.lock(null)
            try {

                // if the DeviceType is not already being used
                if (deviceTable.getDevice(device.deviceType)?.isConnected != true) {

                    // turn off autoConnect of the single device if it is not connecting and multiDevice is disabled.
                    val single = singleDevice
                    // In single-device mode, a device that is not mid-connect loses its slot and
                    // auto-connect, even when its type differs from device's type.
                    if (single != null && !single.isConnecting) {
                        single.isAutoConnect = false
                        // Put null to clear this devicetype
                        deviceTable.putDevice(single.deviceType, null)
                    }

                    // Don't make a new connection if ConnectionManager is already trying to connect
                    // Return current.
                    val currentDevice = if (deviceTable.getDevice(device.deviceType)?.isConnecting == true) {
                        deviceTable.getDevice(device.deviceType)!!
                    } else {
                        // The single-device limit applies only when this type's slot is empty. An
                        // occupied slot is replaced rather than refused.
                        if (deviceTable.getDevice(device.deviceType) == null && !isMultiDeviceAllowed && deviceTable.deviceCount >= 1) {
                            throw ConnectionLimitException("Device limit reached. Currently it's only allowed to register one active device at a time. You can set allowMultiDevice to true in order to manage multiple connections.")
                        }

                        // The device being replaced loses auto-connect and, if it is a DeviceImpl,
                        // its listener, so its events no longer reach internalListener.
                        deviceTable.getDevice(device.deviceType)?.isAutoConnect = false
                        (deviceTable.getDevice(device.deviceType) as? DeviceImpl)?.listener = null

                        // The subclass decides this limit. Throwing here leaves the earlier steps
                        // in effect.
                        if (!allowsNewConnection()) {
                            throw ConnectionLimitException("Does not allow new connections as already too many connected")
                        }

                        (device as? DeviceImpl)?.listener = internalListener
                        deviceTable.putDevice(device.deviceType, device)

                        device
                    }

                    // Auto-connect stays off during the connect and is turned back on only when
                    // connectAsync succeeds. After a failure it remains off.
                    currentDevice.isAutoConnect = false

                    task = currentDevice.connectAsync(cancel).onSuccess {
                        currentDevice.isAutoConnect = true
                    }
                }
            } finally {
                mutex.unlock(null)
            }

            // Null when the type was already connected. A failure here propagates to
            // connectWithRetries.
            task?.await()
        }
    }

    /**
     * Each attempt calls createNewConnectionAsync. After a failure it waits 500 ms and calls
     * itself with retries + 1, so maxRetries 3 allows at most four attempts and 1.5 s of waiting.
     * The error finally thrown is the first failure, carried along in previousError.
     */
    private fun connectWithRetries(
        device: Device,
        cancel: CancelSignal? = null,
        retries: Int = 0,
        maxRetries: Int = 3,
        previousError: Throwable? = null,
    ): Task<Unit> = Task<Unit>(null) {
        // Checked before each attempt and again after each failure, so a cancelled caller gets the
        // cancellation instead of a retry or a connection error.
        cancel?.rethrowIfCancelled()
        try {
            createNewConnectionAsync(device, it.token).await()
        } catch (e: Throwable) {
            cancel?.rethrowIfCancelled()

            if (retries >= maxRetries) {
                // Example: attempts fail with A, B, C and D. D is passed to handle() and A is
                // thrown. If the very first attempt is also the last, its error is thrown without
                // handle().
                if (previousError != null) {
                    e.handle()
                }
                throw previousError ?: e
            }

            Task.sleepMillis(500L).await()
            return@Task connectWithRetries(device, cancel, retries + 1, maxRetries, previousError ?: e).await()
        }
    }.cancelOn(cancel)

    /**
     * Set on DeviceImpl instances by createNewConnectionAsync. Events without a result go through
     * notifyListeners asynchronously; events that return a value go through dispatchCallback so
     * the answers can be combined and returned.
     */
    protected val internalListener: DeviceListener = object : DeviceListener {


        override fun onUpdateAvailable(
            device: Device,
            progress: SoftwareUpdateProgress,

            ) {
            notifyListeners {
                it.onUpdateAvailable(device, progress)
            }
        }

        override fun onButtonPressed(
            device: Device,
            button: Button?,
            event: ButtonClickedEvent,

            ) {
            notifyListeners {
                it.onButtonPressed(device, button, event)
            }
        }

        // True if any listener returns true. Once handled is true, || skips the call, so later
        // listeners are not asked.
        override fun onError(device: Device?, error: Throwable): Boolean {
            var handled = false
            dispatchCallback {
                handled = handled || it.onError(device, error)
            }
            return handled
        }

        override fun allowsScan(device: Device): Boolean {
            // Starts from the interface default and ANDs in each listener's answer. Every listener
            // is still called, because it.allowsScan comes first in the &&.
            var allowsScan = super.allowsScan(device)
            dispatchCallback {
                allowsScan = it.allowsScan(device) && allowsScan
            }
            return allowsScan
        }

        override fun onScanStopped(device: Device, reason: DisconnectReason) {
            notifyListeners { it.onScanStopped(device, reason) }
        }

        override fun onUpdateProgress(device: Device, progress: SoftwareUpdateProgress) {
            notifyListeners { it.onUpdateProgress(device, progress) }
        }

        // Goes through dispatchCallback, so listeners run synchronously while the list lock is
        // held, unlike the other events without a result.
        override fun onIdle(device: Device) {
            dispatchCallback {
                it.onIdle(device)
            }
        }

        override fun onEvent(device: Device, event: Event) {
            notifyListeners { it.onEvent(device, event) }
        }

        override fun onBarcodeScanned(
            device: Device,
            barcode: Barcode,
            event: ScanEvent,
        ) {
            notifyListeners { it.onBarcodeScanned(device, barcode, event) }
        }

        override fun onEnabledChanged(device: Device, enabled: Boolean): Boolean {
            // Same AND pattern as allowsScan: every listener is consulted, and a single false
            // blocks the change.
            var allowedEnabledChange = super.onEnabledChanged(device, enabled)
            dispatchCallback {
                allowedEnabledChange = it.onEnabledChanged(device, enabled) && allowedEnabledChange
            }
            return allowedEnabledChange
        }

        override fun onTouch(
            device: Device,
            x: Double,
            y: Double,
            pointerId: Int,
            event: TouchEvent,
        ) {
            notifyListeners { it.onTouch(device, x, y, pointerId, event) }
        }

        override fun onShutdownRequested(device: Device, event: RequestShutdown): Boolean {
            // True when there are no listeners. After the first false, && skips the remaining
            // listeners.
            var shouldShutdown = true
            dispatchCallback {
                shouldShutdown = shouldShutdown && it.onShutdownRequested(device, event)
            }
            return shouldShutdown
        }

        override fun onStatusChanged(device: Device, status: Int) {
            notifyListeners {
                it.onStatusChanged(device, status)
            }
        }

        override fun onDisconnected(device: Device) {
            PlatformLogger.info("ConnectionManager", "didStopReconnectSearch")
            notifyListeners {
                it.onDisconnected(device)
            }
        }

        override fun onReady(device: Device) {

            PlatformLogger.info("ConnectionManager", "didStartReconnectSearch")
            notifyListeners {
                it.onReady(device)
            }
        }

        override fun onClosed(device: Device) {
            notifyListeners {
                it.onClosed(device)
            }
        }


        override fun onConnected(device: Device) {
            notifyListeners {
                it.onConnected(device)
            }
        }

        override fun onPaused(device: Device) {
            notifyListeners {
                it.onPaused(device)
            }
        }

        override fun onCharging(device: Device) {
            notifyListeners { it.onCharging(device) }
        }

        override fun onBatteryLevelChanged(device: Device, level: Int) {
            notifyListeners { it.onBatteryLevelChanged(device, level) }
        }
    }


    /**
     * Copies the list under withLockAsync and calls the listeners on the copy outside the lock, so
     * they can add or remove listeners during a callback. internalListener does not await the
     * returned Task.
     */
    protected fun notifyListeners(
        callback: (DeviceListener) -> Any?,
    ): Task<Unit> {
        return Task(null) {
            listeners.withLockAsync { it.toList() }.forEach {
                 try {
                    it.get()?.apply {
                        callback(this)
                    }
                } catch (e: Throwable) {
                    // A throwing listener is reported to all listeners through onError and to
                    // handle(), and the loop moves on to the next listener.
                    internalListener.onError(null, e)
                    e.handle()
                }
            }
        }
    }

    /**
     * Calls live listeners synchronously while holding the list lock and skips emptied holders.
     * Unlike notifyListeners, it does not catch an exception from a listener, so the exception
     * reaches the caller of the internalListener method.
     */
    protected fun <T> dispatchCallback(
        callback: (DeviceListener) -> T,
    ) {
        listeners.withLockBlocking {
            it.mapNotNull { it.get() }.forEach {
                callback(it)
            }
        }
    }

    /**
     * searchForDevices sends ADD on the first sighting of an address, UPDATE on later sightings,
     * and REMOVE for every record update.
     */
    enum class DeviceChangeType {
        ADD, UPDATE, REMOVE
    }

    /**
     * Interface forms of the callbacks taken by the connectAsync overload with a Long timeout.
     */
    interface ScanRecordCallback {
        fun onScanRecord(scanRecord: ScanCallback2.ScanRecord2)
    }

    interface BooleanCallback {
        fun onResult(result: Boolean)
    }

}
