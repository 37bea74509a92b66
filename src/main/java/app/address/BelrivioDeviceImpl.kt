/*
 * Wraps a Belrivio device with automatic reconnection and event routing. restartReconnectJob runs
 * a scan for the device's connect code. A strong enough scan result calls connectAsync, which runs
 * the base connect, sends decoder board settings that depend on the protocol version, and notifies
 * the listener. On failure it disconnects and scans again. The inner delegate is attached to the
 * connection manager and receives device events. The layout manager sees each event first; events
 * it does not consume are turned into listener callbacks, continuous-scan batches are split into
 * single scans, and double and triple triggers are detected. The flags connecting, stopRequested,
 * suppressDidDisconnect and shutdownInProgress are shared between the scan, connect and event
 * paths.
 */
package app.address

import app.atomic.trimToMax
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.error.handling.handle
import app.firmware.DeviceSoftwareUpdateManager
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.button.ButtonClickedEvent
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.mellanor.event.AbortShutdown
import com.belrivio.core.shared.mellanor.event.BatterySOCChangedEvent
import com.belrivio.core.shared.mellanor.event.ChargingEvent
import com.belrivio.core.shared.mellanor.event.ContinuousScanEvent
import com.belrivio.core.shared.mellanor.event.DoubleTriggerEvent
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.ExtendedScanEvent
import com.belrivio.core.shared.mellanor.event.RemovedFromChargerEvent
import com.belrivio.core.shared.mellanor.event.RequestShutdown
import com.belrivio.core.shared.mellanor.event.ScanEvent
import com.belrivio.core.shared.mellanor.event.SystemShutdownEvent
import com.belrivio.core.shared.mellanor.event.TouchEvent
import com.belrivio.core.shared.mellanor.event.TriggerEvent
import com.belrivio.core.shared.mellanor.event.TripleTriggerEvent
import com.belrivio.core.shared.util.Version
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import ble.exception.gatt.GattDisconnectException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import ble.exception.gatt.GattException
import app.mellanor.record.PayloadDecoder.decodeInt as readLength
import textprotocolapi.ProtocolDelegate
import app.uart.UartService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Device subclass whose callbacks all go to the nullable listener through safe calls, so with no
 * listener set, events are processed but nobody is notified.
 */
open class BelrivioDeviceImpl(
    deviceScanner: ScanService,
    scanRecord: ScanCallback2.ScanRecord2,
    listener: DeviceListener?
) : BelrivioDevice(deviceScanner, scanRecord) {

    var listener: DeviceListener? = listener
    /**
     * Created at most once by restartReconnectJob and then reused by resetting its timeout; only
     * this class can replace it.
     */
    var reconnectJob: ScanService.ScanJob? = null
        private set
    /**
     * True from the moment a matching scan result starts a reconnect until one second after that
     * connect finishes, or until didDisconnect clears it; feeds isConnecting and statusText.
     */
    private var connecting = false
    /**
     * Cleared at the start of each connectAsync; while true, handleConnectFailure does not call
     * delegate.didDisconnect.
     */
    private var suppressDidDisconnect = false
    /**
     * Set by the delegate's onReconnectStop; once true, initConnectionFromBleServiceAsync no
     * longer calls onReconnectStop.
     */
    private var stopRequested = false
    /**
     * True while the shutdown prompt layout is shown or being restored; while true, a touch shuts
     * the device down and a new RequestShutdown is ignored.
     */
    private var shutdownInProgress = false
    /**
     * Layout that was active when the shutdown prompt was requested, restored on AbortShutdown;
     * null when no layout was active.
     */
    private var shutdownLayout: BelrivioLayout? = null
    private var shutdownLayoutFuture: Task<BelrivioLayout>? = null
    /**
     * Device trigger timestamps of the last single trigger and the last double trigger, compared
     * against new triggers to detect double and triple presses.
     */
    private var lastTrigger: TriggerEvent.TriggerTimestamp? = null
    private var lastDoubleTrigger: TriggerEvent.TriggerTimestamp? = null
    /**
     * Wall-clock times of the last single and double trigger; each is cleared on a trigger whose
     * own timestamp lies at least 10 seconds before now.
     */
    private var triggerTimer1: DateTime? = null
    private var triggerTimer2: DateTime? = null

    val updateManager = DeviceSoftwareUpdateManager(this)
    /**
     * Pause before each entry of a continuous-scan batch is fired on its own.
     */
    val scanEventSpacing: TimeSpan = 5.milliseconds
    /**
     * Held while the entries of one continuous-scan batch are fired, so two batches are never
     * fired at the same time.
     */
    private val mutex = Mutex()

    /**
     * Passed to scanner.startJob by restartReconnectJob; turns scan results for this device's code
     * into reconnect attempts.
     */
    private val scanCallback: ScanCallback2 = object : ScanCallback2 {
        override fun onScanResult(scanJob: ScanService.ScanJob, scanRecord: ScanCallback2.ScanRecord2) {
            // A scan result only triggers a reconnect while auto-connect is on, its signal strength
            // exceeds rssiThreshold and no connection exists or is in progress. Setting connecting
            // before stopping the scan makes later results for the same scan fail this check.
            if (isAutoConnect && scanRecord.signalStrength > rssiThreshold && !isConnecting && !isConnected) {
                try {
                    PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Found device. Reconnecting...")
                    connecting = true
                    scanJob.stop()
                    updateManager.clearResult()
                    // The new record replaces the stored one, so the connect and later reconnect
                    // jobs use the latest scan data and code.
                    this@BelrivioDeviceImpl.scanRecord = scanRecord
                    connectAsync()
                        .onError {
                            listener?.onError(this@BelrivioDeviceImpl, it)
                            if (attemptCount > 2) {
                                Task.factory.delay(10.seconds).onSuccess {
                                    restartReconnectJob()
                                }
                            } else {
                                restartReconnectJob()
                            }
                        }
                        .onComplete {
                            Task.factory.delay(1.seconds).onSuccess {
                                connecting = false
                            }
                        }
                } catch (e: Throwable) {
                    connecting = false
                    e.handle()
                }
            }
        }

        // A scan error is reported to the listener as a GattException, and the scan is started
        // again.
        override fun onScanError(scanJob: ScanService.ScanJob, th: Throwable) {
            listener?.onError(this@BelrivioDeviceImpl, GattException("Could not scan for BLE Devices due to $th"))
            restartReconnectJob()
        }

        override fun onScanStopped(scanJob: ScanService.ScanJob, scanStopReason: ScanCallback2.ScanStopReason) {
            super.onScanStopped(scanJob, scanStopReason)
            // A scan stopped by the user is not reported; every other stop reason reports the
            // device as idle.
            if (scanStopReason != ScanCallback2.ScanStopReason.StoppedByUser) {
                listener?.onIdle(this@BelrivioDeviceImpl)
            }
        }
    }

    /**
     * Receives all device events and disconnect notices once initConnectionFromBleServiceAsync
     * attaches it to the connection manager.
     */
    protected val delegate: ProtocolDelegate = MellaNorDelegate(this)

    override val statusText: String
        get() = if (connecting) "Reconnecting..." else super.statusText

    /**
     * Covers both the base class's connect and this class's reconnect window.
     */
    override val isConnecting: Boolean
        get() = super.isConnecting || connecting

    /**
     * Follows the scan job rather than the connecting flag, so it is true while scanning and false
     * once a connect has stopped the job.
     */
    override val isReconnecting: Boolean
        get() = reconnectJob?.isActive() == true

    /**
     * Changing the value only touches the scan while the device is neither connected nor
     * connecting. Turning it on starts or resumes the reconnect scan; turning it off stops an
     * active scan and reports idle.
     */
    override var isAutoConnect: Boolean
        get() = super.isAutoConnect
        set(value) {
            super.isAutoConnect = value
            if (!isConnected && !isConnecting) {
                restartReconnectJob()
            }
        }

    /**
     * Steps run in this order: onConnected is fired before the link is up, then the base connect,
     * then charging is reset, then version-dependent settings are sent, and finally onReady. Any
     * exception goes to handleConnectFailure, which rethrows it, so the returned task fails.
     */
    override fun connectAsync(cancel: CancelSignal?): Task<Unit> {
        return Task<Unit>(cancel, {
            try {
                PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Fire didConnect")
                listener?.onConnected(this@BelrivioDeviceImpl)
                suppressDidDisconnect = false
                PlatformLogger.info(BelrivioDeviceImpl.getTag(), "ConnectAsync started")
                // token is the cancel signal of this Task, so cancelling the outer task also
                // cancels the base connect.
                super@BelrivioDeviceImpl.connectAsync(token).await()
                // The device is treated as not charging after connect until a ChargingEvent says
                // otherwise.
                setCharging(false)
                PlatformLogger.info(BelrivioDeviceImpl.getTag(), "ConnectAsync finished, Changing Event Type...")
                sendDecoderBoardSettingsStates(token).await()
                listener?.onReady(this@BelrivioDeviceImpl)
            } catch (e: Throwable) {
                handleConnectFailure(e)
            }
        })
    }

    /**
     * Extension on the running Task so it can hang a callback on that same task. Cancellation maps
     * to CANCELLED_CONNECT, which later keeps didDisconnect from restarting the scan; any other
     * error maps to DEVICE_FAILED_CONNECT. The link is closed only if the connection manager still
     * reports it as connected.
     */
    private suspend fun Task<Unit>.handleConnectFailure(t: Throwable) {
        PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Got Exception $t. Disconnecting...")
        Platform.analytics.recordException(t)
        val disconnectReason = if (t is CancellationException) {
            DisconnectReason.CANCELLED_CONNECT
        } else {
            DisconnectReason.DEVICE_FAILED_CONNECT
        }
        if (connectionManager.isConnected) {
            connectionManager.disconnect(disconnectReason).await()
        }
        // didDisconnect is deferred to the task's error callback, which the rethrow below sets
        // off. The flag is checked again inside the callback because it can change before the
        // callback runs.
        if (!suppressDidDisconnect) {
            onError { _ ->
                if (!suppressDidDisconnect) {
                    PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Calling didDisconnect async...")
                    delegate.didDisconnect(disconnectReason)
                }
            }
        }
        PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Rethrowing...")
        throw t
    }

    /**
     * Waits for any pending connect, then sends each setting only if the device's protocol version
     * reaches its threshold. For example, version 1.2 gets the SSI decoder command and the
     * extended scan event type but not the long trigger duration (needs 1.3), and 0.7 gets none of
     * them. Also sent when the device leaves the charger.
     */
    private fun sendDecoderBoardSettingsStates(cancel: CancelSignal? = null): Task<Unit> {
        return Task<Unit>(cancel, {
            connectFuture?.await()
            if (connectionManager.getDeviceVersions(token).await().getProtocolVersion() >= Version("1.3")) {
                connectionManager.setLongTriggerDuration(cancellationToken = token).await()
            }
            if (connectionManager.getDeviceVersions(token).await().getProtocolVersion() >= Version("0.8")) {
                connectionManager.sendSSICommandToDecoderBoard(decoderBoardConfig, screenMode, token).await()
            }
            if (connectionManager.getDeviceVersions(token).await().getProtocolVersion() >= Version("1.2")) {
                connectionManager.setScanEventType(ExtendedScanEvent)
            }
        })
    }

    /**
     * After the base setup, the reconnect scan is stopped through the delegate while stopRequested
     * is still false. Then the delegate is attached, so device events start reaching
     * didReceiveEvent.
     */
    override fun initConnectionFromBleServiceAsync(uartService: UartService, cancellationToken: CancelSignal): Task<Unit> {
        return Task<Unit> {
            super@BelrivioDeviceImpl.initConnectionFromBleServiceAsync(uartService, cancellationToken).await()
            if (!stopRequested) {
                delegate.onReconnectStop()
            }
            connectionManager.attach(delegate)
        }
    }

    /**
     * With auto-connect on and a connect code present, creates the scan job on first use or resets
     * the existing job's timeout. Either way it targets the current code and reports status 0. If
     * creating the job throws, the error is handled and no status is reported. With auto-connect
     * off, only an active job is stopped, followed by an idle notice.
     */
    protected fun restartReconnectJob() {
        if (isAutoConnect) {
            if (scanRecord.getCode() != null) {
                PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Restarting Reconnect Job...")
                if (reconnectJob == null) {
                    try {
                        PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Creating Reconnect Job...")
                        reconnectJob = scanner.startJob(scanCallback, timeout, false, scanRecord.getCode())
                    } catch (e: Throwable) {
                        e.handle()
                        return
                    }
                } else {
                    PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Starting existing Reconnect Job...")
                    reconnectJob?.resetTimeout(timeout)
                }
                reconnectJob?.setTarget(scanRecord.getCode())
                listener?.onStatusChanged(this, 0)
            } else {
                PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Cannot reconnect due to missing connect code")
            }
        } else {
            if (reconnectJob?.isActive() == true) {
                PlatformLogger.info(BelrivioDeviceImpl.getTag(), "Stopping Reconnect Job...")
                reconnectJob?.stop()
                listener?.onIdle(this)
            }
        }
    }

    /**
     * Inner class that reaches the device through owner; all device state it changes lives on that
     * owner.
     */
    private inner class MellaNorDelegate(private val owner: BelrivioDeviceImpl) : ProtocolDelegate {

        // The raw data holds length-prefixed entries: 4 bytes of length followed by the payload.
        private fun parseAndFireContinuousScanEvent(scanEvent: ScanEvent): Task<Unit> {
            // Example: a 10-byte message whose first 4 bytes decode to 3 gives one entry, bytes 4
            // to 6, and i becomes 7. 7 is not below 10 − 4, so the loop ends. A negative length,
            // or one longer than the remaining bytes, stops parsing and keeps the entries found so
            // far.
            return Task<Unit> {
                val continuousScanEvent = ContinuousScanEvent(this@MellaNorDelegate, scanEvent)
                var i = 0
                while (i < scanEvent.message.length() - 4) {
                    val payloadStart = i + 4
                    val length = readLength(scanEvent.message.slice(i until payloadStart))
                    if (length < 0 || length > scanEvent.message.length() - payloadStart) {
                        break
                    }
                    i = length + payloadStart
                    val payload = scanEvent.message.slice(payloadStart until i)
                    // Each entry is linked to the batch as its continuousScanEvent. When it is
                    // fired again through didReceiveEvent, it is not split a second time.
                    val newEvent = ScanEvent(
                        this@MellaNorDelegate,
                        Event(this@MellaNorDelegate, "ScanEvent", null, payload, scanEvent.timestamp),
                        true,
                        continuousScanEvent
                    )
                    // In developer mode each entry gets supplemental data, the same as single
                    // scans.
                    if (owner.connectionManager.getSettings().isDeveloperMode()) {
                        newEvent.setSupplementEnabled(true)
                    }
                    continuousScanEvent.scans.add(newEvent)
                }
                // The whole batch is fired first, then each entry on its own. The mutex keeps two
                // batches from interleaving, and scanEventSpacing (5 ms) spaces the entries.
                didReceiveEvent(continuousScanEvent)
                owner.mutex.withLock {
                    for (event in continuousScanEvent.allScans) {
                        // With n entries, firing the whole batch takes at least n × 5 ms.
                        Task.factory.delay(owner.scanEventSpacing).await()
                        didReceiveEvent(event)
                    }
                }
            }
        }

        /**
         * Steps are chained with onComplete, so the beep and the disconnect run even if the step
         * before them failed; only a disconnect error reaches the listener.
         */
        private fun shutdownWithReason(disconnectReason: DisconnectReason) {
            owner.connectionManager.shutdown(true).onComplete {
                owner.connectionManager.triggerBeeper(1, 50, 49, 90).onComplete {
                    owner.disconnectAsync(false, disconnectReason).onError {
                        owner.listener?.onError(owner, it)
                    }
                }
            }
        }

        /**
         * Without a listener, a handover scan is ignored.
         */
        fun shouldHandOver(): Boolean {
            return owner.listener?.allowsScan(owner) ?: false
        }

        /**
         * z is true for a ChargingEvent. Without a listener, shutdown is allowed.
         */
        fun shouldShutDown(z: Boolean): Boolean {
            return owner.listener?.onEnabledChanged(owner, z) ?: true
        }

        override fun onError(th: Throwable) {
            owner.listener?.onError(owner, th)
        }

        /**
         * Marks the stop and ends the reconnect scan, since a connection now exists.
         */
        override fun onReconnectStop() {
            owner.stopRequested = true
            owner.reconnectJob?.stop()
        }

        /**
         * Clears connecting, pauses layouts and tells the connection manager. A connect still
         * pending is cancelled with a GattDisconnectException, so connectAsync fails instead of
         * hanging. The scan restarts for every reason except a cancelled connect.
         */
        override fun didDisconnect(disconnectReason: DisconnectReason) {
            PlatformLogger.info(BelrivioDeviceImpl.getTag(), "DidDisconnect called with reason $disconnectReason")
            owner.connecting = false
            owner.layoutManager.pause()
            owner.connectionManager.notifyDisconnected(disconnectReason)
            if (owner.connectFuture?.isDone == false) {
                owner.connectFuture?.cancelWithCause(GattDisconnectException(-1, disconnectReason, "Disconnected"))
            }
            if (disconnectReason != DisconnectReason.CANCELLED_CONNECT && !owner.connecting) {
                owner.restartReconnectJob()
            }
            owner.listener?.onScanStopped(owner, disconnectReason)
        }

        /**
         * Each event is handled in its own Task, and its errors are passed to onError. Events
         * arriving while connecting are dropped. Layouts see the event first, and a consumed event
         * goes no further.
         */
        override fun didReceiveEvent(event: Event) {
            Task<Unit> {
                if (owner.isConnecting) {
                    return@Task
                }
                if (event is TouchEvent) {
                    // The touch mode is awaited and applied before dispatch, so layouts receive
                    // the calibrated touch.
                    event.setCalibration(owner.connectionManager.getTouchMode().await())
                }
                if (event is ScanEvent && owner.eventSink != null) {
                    event.setOverrideFormat(owner.eventSink)
                }
                owner.layoutManager.dispatchEvent(event)
                if (event.isConsumed) {
                    return@Task
                }
                // Non-scan events of other types pass through this block without a dedicated
                // callback and still reach onEvent below.
                if (event !is ScanEvent) {
                    when (event) {
                        is TouchEvent -> {
                            owner.listener?.onTouch(owner, event.xTouchLocation, event.yTouchLocation, owner.touchMode.value, event)
                        }
                        is ButtonClickedEvent -> {
                            owner.listener?.onButtonPressed(owner, event.sender as? Button, event)
                        }
                        is ChargingEvent -> {
                            owner.setCharging(true)
                            owner.listener?.onCharging(owner)
                        }
                        is BatterySOCChangedEvent -> {
                            owner.setBatteryLevel(event.batteryLevel)
                            owner.listener?.onBatteryLevelChanged(owner, event.batteryLevel)
                        }
                        is RemovedFromChargerEvent -> {
                            owner.setCharging(false)
                            owner.listener?.onPaused(owner)
                            owner.sendDecoderBoardSettingsStates()
                        }
                    }
                } else {
                    // In continuous scanning mode a scan that is not already part of a batch is
                    // treated as a batch and split; the batch and its entries are fired by
                    // parseAndFireContinuousScanEvent instead.
                    if (owner.screenMode.isContinuousScanning() && event.continuousScanEvent == null) {
                        parseAndFireContinuousScanEvent(event)
                        return@Task
                    }
                    if (owner.connectionManager.getSettings().isDeveloperMode()) {
                        event.setSupplementEnabled(true)
                    }
                    // The shared scan history is changed under its own lock and bounded with
                    // trimToMax(100).
                    owner.scanEvents.withLockAsync { scanRecords ->
                        scanRecords.add(event)
                        scanRecords.trimToMax(100)
                    }
                    owner.listener?.onBarcodeScanned(owner, event.barcode, event)
                    // A scan whose data starts with this prefix ends the connection with the
                    // handover reason, but only if the listener allows scanning. The rest of the
                    // handling is skipped.
                    if (event.data.startsWith("XXConnectHSD50XX:") && shouldHandOver()) {
                        owner.disconnectAsync(false, DisconnectReason.DEVICE_SCAN_HANDOVER_NEW_CONNECT_CODE)
                        return@Task
                    }
                }
                // Buttons marked to vibrate on click give feedback; vibrator errors go to onError.
                if (event is ButtonClickedEvent && event.sender is Button && (event.sender as Button).isTriggersVibratorOnClick) {
                    owner.connectionManager.triggerVibrator(1, 100, 50, 100).onError { onError(it) }
                }
                // The listener must approve the shutdown. The current layout is saved for
                // restoring, the prompt layout is shown, and the device vibrates once that layout
                // has been set.
                if (event is RequestShutdown && !owner.shutdownInProgress) {
                    if (owner.listener?.onShutdownRequested(owner, event) == true) {
                        owner.shutdownLayout = owner.layoutManager.getCurrentManager()?.getLayout()
                        owner.shutdownInProgress = true
                        owner.shutdownLayoutFuture = owner.setLayout(
                            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<BelrivioLayout name=\"Example Device Shutdown Layout\">\n    <device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">\n        <screen default=\"true\" name=\"default\">\n            <staticElements>\n                <StatusBar />                <cell horizontalAlignment=\"center\" y=\"30\">TAP TO</cell>\n                <cell horizontalAlignment=\"center\" y=\"60\">TURN OFF</cell>\n                <icon horizontalAlignment=\"center\" y=\"100\" name=\"shutdown\"/>\n            </staticElements>\n        </screen>\n    </device>\n</BelrivioLayout>"
                        ).onComplete {
                            owner.connectionManager.triggerVibrator(2, 200, 100, 100)
                        }
                    }
                }
                if (event is AbortShutdown && owner.shutdownInProgress) {
                    // Waiting for the pending shutdown layout keeps it from landing after the
                    // restore. The flag is cleared once the restore completes, or at once when
                    // no layout was active to restore.
                    owner.shutdownLayoutFuture?.await()
                    owner.shutdownLayoutFuture = null
                    if (owner.shutdownLayout == null) owner.shutdownInProgress = false
                    owner.shutdownLayout?.let {
                        owner.setLayout(it).onComplete {
                            owner.shutdownInProgress = false
                        }
                    }
                }
                // While the prompt is shown, any touch not consumed by a layout shuts the device
                // down. Consuming it keeps the touch from reaching onEvent.
                if (event is TouchEvent && owner.shutdownInProgress && !event.isConsumed) {
                    shutdownWithReason(DisconnectReason.DEVICE_SHUTDOWN_USER)
                    event.consume()
                }
                if (event.isConsumed) {
                    return@Task
                }
                if (event is TriggerEvent) {
                    owner.triggerTimer1?.let {
                        if (DateTime.now() - DateTime.fromUnix(event.timestamp) >= 10.seconds) {
                            owner.triggerTimer1 = null
                        }
                    }
                    owner.triggerTimer2?.let {
                        if (DateTime.now() - DateTime.fromUnix(event.timestamp) >= 10.seconds) {
                            owner.triggerTimer2 = null
                        }
                    }
                    // Trigger timestamps wrap around, so a difference is also accepted after adding 10000.
                    val lastTrigger = owner.lastTrigger
                    if (lastTrigger != null) {
                        // Example: if difference returns −9800, adding 10000 gives 200, which lies
                        // within 0..300, so the press counts as a double.
                        val compare = TriggerEvent.difference(lastTrigger, event.triggerTimestamp)
                        if (compare in 0..300 || compare + 10000 in 0..300) {
                            // A double trigger records its own timestamp so that a following
                            // trigger within 300 of it is reported as a triple. lastTrigger is
                            // cleared, so that trigger is not taken for another double.
                            owner.lastDoubleTrigger = event.triggerTimestamp
                            owner.lastTrigger = null
                            owner.triggerTimer2 = DateTime.fromUnix(event.timestamp)
                            owner.listener?.onEvent(owner, DoubleTriggerEvent(event.sender, event))
                            return@Task
                        }
                    }
                    // Checked only when the press was not a double. A following press within 300
                    // of the last double is reported as a triple. The triple does not clear
                    // lastDoubleTrigger.
                    val lastDoubleTrigger = owner.lastDoubleTrigger
                    if (lastDoubleTrigger != null) {
                        val compare2 = TriggerEvent.difference(lastDoubleTrigger, event.triggerTimestamp)
                        if (compare2 in 0..300 || compare2 + 10000 in 0..300) {
                            owner.listener?.onEvent(owner, TripleTriggerEvent(event.sender, event))
                            return@Task
                        }
                    }
                    // A press that is neither double nor triple is recorded as the new single
                    // trigger. lastDoubleTrigger is kept, and the press still reaches onEvent
                    // below.
                    owner.lastTrigger = event.triggerTimestamp
                    owner.triggerTimer1 = DateTime.fromUnix(event.timestamp)
                }
                // Reached by every event not consumed and not reported as a double or triple
                // trigger.
                owner.listener?.onEvent(owner, event)
                // Shuts down on SystemShutdownEvent or ChargingEvent if the listener agrees. For
                // charging, it also requires that no software update job is running: isDone !=
                // false is true when there is no result, no job, or a finished job. An update in
                // progress (isDone false) blocks the shutdown.
                if ((event is SystemShutdownEvent || event is ChargingEvent) && shouldShutDown(event is ChargingEvent) &&
                    (event !is ChargingEvent || owner.updateManager.result?.job?.isDone != false)
                ) {
                    shutdownWithReason(if (event is SystemShutdownEvent) DisconnectReason.DEVICE_SHUTDOWN_USER else DisconnectReason.DEVICE_SHUTDOWN_CHARGING)
                }
            }.onError { th -> onError(th) }
        }
    }

    companion object {
        /**
         * The simple class name, used as the log tag for every message in this class.
         */
        private val TAG: String = BelrivioDeviceImpl::class.simpleName!!

        fun getTag(): String {
            return TAG
        }
    }
}
