/*
 * Wraps one scanned BLE device and runs its connection, mode syncing and layout calls through a
 * single MellaNorApi instance. The main path is connectAsync: it decodes the scan record into a
 * UartService, installs a protocol handler, reads versions, applies firmware-gated settings, loads
 * fonts and initializes the ScreenManager, and only then marks the connection state true. The mode
 * setters and setPowerSaveMode push changes to the device through watchDeviceVersions, which acts
 * only on firmware 0.8 or newer and after a 20 ms delay. Shared lists for scan events and log
 * lines are guarded by AtomicVar locks, and connectCount and attemptCount count successful
 * connections and the attempts since the last success.
 */
package com.belrivio.core.shared.device

import textprotocolapi.MellaNorApi
import app.atomic.AtomicVar
import app.atomic.trimToMax
import app.uart.UartService
import app.uart.UartServiceDefinition
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import com.belrivio.core.shared.decoderboard.DecoderBoardConfig
import com.belrivio.core.shared.layout.BelrivioLayout
import com.belrivio.core.shared.layout.LayoutContext
import com.belrivio.core.shared.layout.manager.ScreenManager
import com.belrivio.core.shared.platform.PlatformLogger as Logger
import com.belrivio.core.shared.platform.Platform
import app.mellanor.MellaNorHandler
import app.mellanor.UARTPacketMiddleware as UartConnection
import definition.ChangeTriggerModeCommand.AimMode
import definition.ChangeTriggerModeCommand.PickingMode
import definition.ChangeTriggerModeCommand.ScanTriggerMode
import device.protocol.DeviceVersions
import device.protocol.ScreenInfo
import protocol.CRPRequestResponseHandler as ResponseHandler
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import com.belrivio.core.shared.mellanor.event.ScanEvent
import com.belrivio.core.shared.util.PingFailureAction
import com.belrivio.core.shared.util.Version
import app.scanner.format.Transport
import com.soywiz.klock.DateTime
import com.soywiz.klock.TimeSpan
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import numeric.CharacteristicId
import app.address.ScanCallback2
import app.address.ScanService
import app.address.DeviceAddress
import java.util.concurrent.CancellationException

/**
 * Represents a connection to a BELRIVIO device and wraps the Text Protocol API.
 */
open class BELRIVIODevice protected constructor(open val deviceScanner: ScanService, open var scanRecord: ScanCallback2.ScanRecord2) : LayoutContext {

    /** Text layout measures against this device. */
    override fun getMetrics(): BELRIVIODevice = this

    /**
     * Declared before layoutManager, which receives this API while the object is being
     * constructed, so the two share one protocol handler.
     */
    open val mellaNorApi: MellaNorApi = MellaNorApi(this)
    open val connectionManager: MellaNorApi get() = mellaNorApi
    val scanner: ScanService get() = deviceScanner

    /**
     * Starts at 100 and is replaced during connect by the limit the device reports.
     */
    var eventLimit: Int = 100

    /**
     * Read under the same AtomicVar lock by lastScanEvent, which returns the newest entry or null
     * when the list is empty.
     */
    val scanEvents: AtomicVar<ArrayList<ScanEvent>> = AtomicVar(ArrayList())

    open var preferReconnect: Boolean = preferReconnectDefault
    open var isAutoConnect: Boolean = autoConnectDefault

    /**
     * Only a real change triggers a sync, so assigning the current mode sends nothing. Touch mode
     * and screen mode are always pushed together.
     */
    open var touchMode: ScanTriggerMode = defaultTouchMode
        set(value) {
            if (field != value) {
                field = value
                watchDeviceVersions()
            }
        }

    /**
     * Changed only through setPowerSaveMode, which also re-derives screenMode from it.
     */
    private var powerSaveMode: PickingMode = defaultPowerState

    open var screenMode: AimMode = defaultScreenMode
        set(value) {
            if (field != value) {
                field = value
                watchDeviceVersions()
            }
        }

    open val timeout: Long = defaultTimeout

    open val rssiThreshold: Int = -80

    /**
     * Holds timestamped entries from logMessage, trimmed to at most 100. protocolLogDump joins it
     * with the API's protocol log.
     */
    private val deviceLog: AtomicVar<ArrayList<String>> = AtomicVar(ArrayList())

    open val layoutManager: ScreenManager = ScreenManager(this, mellaNorApi)

    var screenInfo: ScreenInfo? = null
    var deviceVersions: DeviceVersions? = null
    var manuallyDisconnected: Boolean = false

    open val isReconnecting: Boolean = false

    open val isHidEnabled: Boolean
        get() = false

    /** Set from the device's charging and battery events. */
    val isCharging: Boolean get() = charging
    val batteryLevel: Int get() = battery
    private var charging = false
    /**
     * -1 means no battery level has been set yet.
     */
    private var battery = -1

    fun setCharging(value: Boolean) { charging = value }

    fun setBatteryLevel(level: Int) { battery = level }

    open val eventSink: Transport? = null
    open val decoderBoardConfig: DecoderBoardConfig? = null

    /**
     * Holds the running or most recent connect task. connectAsync reuses it while it is still
     * running, so concurrent callers await the same attempt.
     */
    var connectFuture: Task<Unit>? = null
        protected set

    var connectCount: Int = 0
        private set

    var attemptCount: Int = 0
        protected set

    /**
     * Each attempt first sets false, which leaves the counters alone. Setting true counts a
     * success and resets attempts. For example, two failures and then a success move attemptCount
     * through 1, 2 and 3, then back to 0, and connectCount rises by one.
     */
    protected var connectionState: Boolean? = null
        set(value) {
            field = value
            if (value == true) {
                connectCount++
                attemptCount = 0
            }
        }

    private var versionWatchTask: Task<Unit>? = null

    /**
     * The order of the checks decides the text: a connected API wins over a pending connect task,
     * which wins over reconnecting.
     */
    open val statusText: String
        get() = when {
            isConnected               -> "Connected"
            isConnecting              -> "Connecting..."
            isReconnecting            -> "Disconnected. Searching to reconnect..."
            else                      -> "Disconnected"
        }

    open val isConnected: Boolean
        get() = mellaNorApi.isConnected

    /**
     * A null connect task counts as not connecting. So does a completed one, whether it succeeded
     * or failed.
     */
    open val isConnecting: Boolean
        get() = connectFuture?.isCompleted == false

    /**
     * Read on every access, so it follows any later replacement of scanRecord.
     */
    val address: DeviceAddress
        get() = scanRecord.address
    val deviceType: DeviceAddress get() = address

    /**
     * Device log lines are joined with "\n\r", then a marker line and the API's protocol log
     * follow. The result is sent to analytics when a connect attempt fails.
     */
    val protocolLogDump: String
        get() = deviceLog.withLock { joinToString("\n\r") } + "\n+++ProtocolLog:+++\n " + mellaNorApi.protocolLog

    val lastScanEvent: ScanEvent?
        get() = scanEvents.withLock { lastOrNull() }

    /**
     * Writes to the platform logger and to the bounded device log. Each stored entry is prefixed
     * with the current time.
     */
    private fun logMessage(message: String)
    {
        Logger.info(TAG, message)
        deviceLog.withLock {
            add("[${DateTime.now()}] $message")
            trimToMax(100)
        }
    }

    /**
     * Only names starting with "HS 50" or "HSD50" pass. The check runs before any handler is
     * installed, so an unsupported device throws UnsupportedApiException without touching
     * mellaNorApi. The handler must be set before initialize, because initialize runs over the
     * API's deviceProtocol.
     */
    protected open fun initConnectionFromBleServiceAsync(uartService: UartService, cancellationToken: CancelSignal) : Task<Unit> = Task {
        val connection = UartConnection(uartService)

        if (!scanRecord.name.startsWith("HS 50") && !scanRecord.name.startsWith("HSD50")) {
            throw MellaNorApi.UnsupportedApiException("Only the BELRIVIO HS 50 is supported.")
        }

        val mellaNorHandler = MellaNorHandler(connection, ResponseHandler(connection), cancellationToken)

        mellaNorApi.setProtocolHandler(mellaNorHandler)
        mellaNorApi.deviceProtocol.initialize().await()
    }

    /**
     * Short-circuiting means deviceVersions is read only when the device is connected. Firmware
     * below 0.11, or no connection, only logs and completes normally. A null decoderBoardConfig
     * sends nothing, and SSI commands are sent one at a time, each awaited before the next.
     */
    protected fun sendDecoderBoardSettingsIfPossible(): Task<Unit> = Task {
        if (isConnected && deviceVersions!!.firmwareVersion >= Version("0.11")) {
            val config = decoderBoardConfig
            if (config != null) {
                for (command in config.ssiCommands) {
                    Logger.info(TAG, "Sent decoderboard SSI command: ${command.payload}")
                    mellaNorApi.sendCommand(command).await()
                }
            }
            return@Task
        }
        Logger.info(TAG, "Cannot send decoderboard Settings. Connected: $isConnected")
    }

    /**
     * After the versions reply on firmware 0.8 or newer, any pending sync is cancelled and a new
     * one is scheduled 20 ms later. Quick successive mode changes can therefore end in one
     * setModes call. The sync sends only when the device's current pair differs from the local
     * touchMode and screenMode. Older firmware gets nothing.
     */
    fun watchDeviceVersions() {
        mellaNorApi.requestVersions().then { versions ->
            if (versions.firmwareVersion >= Version("0.8")) {
                versionWatchTask?.cancel()
                versionWatchTask = Task.delay(20.milliseconds).then {
                    if (mellaNorApi.currentModes.first != touchMode || mellaNorApi.currentModes.second != screenMode) { // Sync touch mode
                        mellaNorApi.setModes(touchMode, screenMode)
                    }
                }
            }
        }
    }

    /**
     * The screenMode assignment may already call watchDeviceVersions through its setter. The
     * explicit call that follows shares the same 20 ms rescheduling.
     */
    open fun setPowerSaveMode(value: PickingMode) {
        if (powerSaveMode != value) {
            powerSaveMode = value
            screenMode = screenMode.findMatching(value)
            watchDeviceVersions()
        }
    }

    open fun setLayout(layout: BelrivioLayout, infoMap: Map<String, String> = emptyMap(), setAsDefault: Boolean = true) : Task<BelrivioLayout> {
        return layoutManager.setLayout(layout, infoMap, setAsDefault)
    }

    /**
     * Resolves the name through the platform layout inflater, then delegates to the overload
     * above, so overrides of that overload also apply here.
     */
    fun setLayout(layout: String, infoMap: Map<String, String> = emptyMap(), setAsDefault: Boolean = true): Task<BelrivioLayout> {
        Logger.info(TAG, "Setting layout $layout with infos $infoMap")
        return setLayout(Platform.layoutInflater.getLayout(layout), infoMap, setAsDefault)
    }

    /**
     * Reports the elapsed time of the update and the number of info entries as one analytics
     * event.
     */
    fun setScreenInfoAsync(infoMap: Map<String, String>, merge: Boolean) : Task<Unit> = Task {
        val startTime = DateTime.nowUnixLong()
        layoutManager.updateScreenInfo(infoMap, merge = merge).await()
        val duration = DateTime.nowUnixLong() - startTime
        Platform.analytics.trackEvent("UPDATE_SCREEN_INFO", mapOf(Pair("time_spent", duration.toString()), Pair("parameter_count", infoMap.size.toString())))
    }

    /**
     * A new inner attempt starts only when there is no connect task or the previous one has
     * finished, whether it succeeded or failed. Otherwise the caller just awaits the running
     * attempt.
     */
    open fun connectAsync(cancellationToken: CancelSignal? = null): Task<Unit> = Task(cancellationToken) {
        if (connectFuture == null || connectFuture?.isCompleted != false) {
            connectFuture = Task(cancellationToken) {
                connectionState = false
                attemptCount++

                logMessage("*** Start Connecting to Device***")

                // Decoding happens before the try block, so a decode failure propagates without
                // closeConnection being called.
                val service = scanRecord.decode(this.cancellationToken).await()

                try {
                    // A cancel during connecting closes the service. The reason is
                    // CANCELLED_CONNECT when the cause is a CancellationException and
                    // DEVICE_FAILED_CONNECT otherwise.
                    this.cancellationToken.onCancel {
                        if (isConnecting) {
                            service.closeConnection(if (it is CancellationException) DisconnectReason.CANCELLED_CONNECT else DisconnectReason.DEVICE_FAILED_CONNECT)
                        }
                    }
                    this.cancellationToken.throwIfCancellationRequested()
                    initConnectionFromBleServiceAsync(service, this.cancellationToken).await()

                    // Versions are stored first because every later step gates features on them.
                    // The protocol version is handed to the service.
                    deviceVersions = mellaNorApi.requestVersions().await()
                    service.setVersion(deviceVersions!!.protocolVersion)

                    // Ping settings are only supported from a minimum firmware version on
                    if (deviceVersions!!.firmwareVersion >= MellaNorApi.minPingConfigVersion) {
                        // Sent only at or above minPingConfigVersion, together with disabling
                        // sleep mode. With defaultRetryDelay at 10 s, the two durations come to
                        // 40.0 and 40.001 seconds.
                        mellaNorApi.setPingConfig(
                            4,
                            (defaultRetryDelay * 4).seconds,
                            (defaultRetryDelay * 4 + 1.milliseconds).seconds,
                            PingFailureAction.DISCONNECT
                        ).await()
                        mellaNorApi.setSleepMode(false, this.cancellationToken).await()
                    }

                    screenInfo = mellaNorApi.requestScreenInfo(this.cancellationToken).await()

                    // The terminator is changed only for decoder board (imager) version 1.1 or newer
                    // whose model (the build number) is not 410. The result is recorded in analytics.
                    if (deviceVersions!!.imagerVersion >= Version("1.1") && deviceVersions!!.imagerVersion.getBuildNumber() != 410) {
                        val changed = mellaNorApi.deviceProtocol.changeTerminator(0).await()
                        Platform.analytics.setUserProperty("terminatorChanged", changed)
                        Platform.analytics.trackEvent("TERMINATOR_CHANGED", mapOf("changed" to if (changed) "true" else "false"))
                    }

                    // The device's event limit replaces the default. Fonts are registered on the
                    // API before layoutManager.setFonts reads loadedFonts.
                    eventLimit = mellaNorApi.requestEventLimit(this.cancellationToken).await()
                    mellaNorApi.setSupportedFonts(mellaNorApi.requestFonts(this.cancellationToken).await())

                    Platform.analytics.setCustomValue("HS50Version", mellaNorApi.requestVersions(this.cancellationToken).await().toString())
                    // Operation data is recorded only when compareTo against 1.4 does not return
                    // -1.
                    if (deviceVersions?.firmwareVersion?.compareTo(Version("1.4")) != -1) {
                        Platform.analytics.setCustomValue("OperationsData", mellaNorApi.requestOperationData(this.cancellationToken).await().toString())
                    }

                    layoutManager.setFonts(mellaNorApi.loadedFonts)
                    // Partial updates are enabled from firmware 0.10. The layout manager is reset
                    // and re-initialized on every connect, including reconnects.
                    layoutManager.setSupportsPartialUpdates(deviceVersions?.firmwareVersion?.compareTo(Version("0.10")) != -1)
                    layoutManager.reset()
                    layoutManager.initialize(this.cancellationToken).await()

                    // Reached only after every step above succeeds. This increments connectCount
                    // and clears attemptCount.
                    connectionState = true
                    Logger.info(TAG, "Device Connected")
                    Logger.info(TAG, "${this@BELRIVIODevice.toString()}\n\t${mellaNorApi.requestVersions().await().toString().replace("\n", "\n\t")}\n\n")
                } catch (ex: Throwable) {
                    Logger.info(TAG, "Got Exception $ex. Disconnecting...")
                    service.closeConnection(if (ex is CancellationException) DisconnectReason.CANCELLED_CONNECT else DisconnectReason.DEVICE_FAILED_CONNECT)
                    Platform.analytics.setCustomValue(TAG, protocolLogDump)
                    throw ex
                }
            }
        }

        connectFuture!!.await()
    }

    fun disconnectAsync(isManually: Boolean, reason: DisconnectReason?): Task<Unit> = closeConnection(isManually, reason)

    /**
     * The flag is recorded even when the API is not connected. In that case nothing is sent to the
     * device.
     */
    open fun closeConnection(isManually: Boolean = true, reason: DisconnectReason? = null): Task<Unit> = Task {
        Logger.info(TAG, "Closing connection... Reason: ${reason.toString()}; PrefersReconnect: $isManually")
        preferReconnect = isManually
        if (mellaNorApi.isConnected) {
            mellaNorApi.disconnect(reason).await()
        }
    }

    override fun toString(): String {
        return "${scanRecord.name} ($address) ${statusText}"
    }

    companion object {
        private const val autoConnectDefault = false
        /**
         * The fixed set of eight characteristic IDs that make up the UART service definition.
         */
        val supportedServiceUuids = UartServiceDefinition(
            CharacteristicId.fromString("569a3101-b87f-490c-92cb-11ba5ea5167c"),
            CharacteristicId.fromString("569a4003-b87f-490c-92cb-11ba5ea5167c"),
            CharacteristicId.fromString("569a4002-b87f-490c-92cb-11ba5ea5167c"),
            CharacteristicId.fromString("569a4000-b87f-490c-92cb-11ba5ea5167c"),
            CharacteristicId.fromString("569a4001-b87f-490c-92cb-11ba5ea5167c"),
            CharacteristicId.fromString("569a4010-b87f-490c-92cb-11ba5ea5167c"),
            CharacteristicId.fromString("569a4021-b87f-490c-92cb-11ba5ea5167c"),
            CharacteristicId.fromString("569a4004-b87f-490c-92cb-11ba5ea5167c")
        )
        val TAG: String = BELRIVIODevice::class.simpleName!!
        /**
         * 30 seconds expressed in milliseconds, which is 30000.
         */
        private val defaultTimeout: Long = 30.seconds.millisecondsLong
        val defaultRetryDelay: TimeSpan = 10.seconds
        private val defaultTouchMode = ScanTriggerMode.ButtonAndTouch
        private val defaultPowerState = PickingMode.DISABLED
        /**
         * Derived with the same findMatching rule that setPowerSaveMode applies, so the default
         * screen mode fits the default picking mode.
         */
        private val defaultScreenMode = AimMode.Default.findMatching(defaultPowerState)
        private const val preferReconnectDefault = true
    }

}
