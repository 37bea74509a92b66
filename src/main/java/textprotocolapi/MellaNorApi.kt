/*
 * Sends the device protocol's commands through a MellaNorHandler and caches what some replies
 * report. Every request goes through sendCommand, which asks the handler for the response inside a
 * Task and yields the reply's parsedValue. requireHandler throws SimpleException while no handler
 * is set, so setProtocolHandler must come first, and after notifyDisconnected commands fail until
 * a new handler is set. Versions, screen info and modes are stored only after their reply has been
 * awaited. The delegate given to attach receives the session's events, disconnects and errors and,
 * through the LayoutListener overrides, those of the layout managers.
 */
package textprotocolapi

import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.firmware.SoftwareFileContext
import app.mellanor.MellaNorHandler
import app.mellanor.record.Payload
import ble.exception.SimpleException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import com.belrivio.core.shared.decoderboard.DecoderBoardConfig
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.canvas.Rect
import com.belrivio.core.shared.layout.canvas.Stroke.StrokeMode
import com.belrivio.core.shared.layout.manager.LayoutListener
import com.belrivio.core.shared.layout.text.FontRegistry
import com.belrivio.core.shared.layout.text.TextLayout
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.ScanEventInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import com.belrivio.core.shared.util.PingFailureAction
import com.belrivio.core.shared.util.Version
import definition.ChangeInstallationAllowedCommand
import definition.ChangeTriggerModeCommand
import definition.ChangeTriggerModeCommand.AimMode
import definition.ChangeTriggerModeCommand.ScanTriggerMode
import definition.Command
import definition.GetEventLimitCommand
import definition.GetFontsCommand
import definition.GetOperationDataCommand
import definition.GetScreenInfoCommand
import definition.GetUpdateStatusCommand
import definition.GetVersionsCommand
import definition.LoadSoftwarePackageCommand
import definition.SetElementCommand
import definition.SetLongTriggerDurationCommand
import definition.SetMultipleElementsMessage
import definition.SetOverlayActiveCommand
import definition.SetPingConfigCommand
import definition.SetScanEventTypeCommand
import definition.SetScreenActiveCommand
import definition.SetSleepModeCommand
import definition.SetUpdateModeCommand
import definition.ShutdownCommand
import definition.TriggerBeeperBurstCommand
import definition.TriggerVibratorBurstCommand
import device.protocol.DeviceVersions
import device.protocol.OperationData
import device.protocol.ScreenInfo
import device.protocol.UpdateStatuses
import storage.file.HexFile

/**
 * The device API: sends the protocol's commands through the session's MellaNorHandler and keeps
 * what the device reported (versions, screen, modes, fonts).
 */
class MellaNorApi(val device: BELRIVIODevice) : LayoutListener {
    class UnsupportedApiException(message: String) : Exception(message)

    /** Settings of this API; developer mode reads the supplement code in front of scans. */
    class Settings {
        var developerMode = false
        fun isDeveloperMode() = developerMode
    }

    companion object {
        /** The protocol version this SDK speaks. */
        val version = Version("1.4")
        val burstVersion = Version("0.6")
        val minPingConfigVersion = Version("1.0")
        /**
         * The default of setLongTriggerDuration in milliseconds, so one second.
         */
        const val defaultLongTriggerDurationMs = 1000

        fun initialVersion(): Version = version

        /**
         * Static forms of requestVersions without a cancel signal; each also stores the reply in
         * the given api's deviceVersions.
         */
        fun getDeviceVersions(api: MellaNorApi): Task<DeviceVersions> = api.requestVersions()
        fun readDeviceVersions(api: MellaNorApi): Task<DeviceVersions> = api.requestVersions()
        fun getDeviceVersionsTask(api: MellaNorApi): Task<DeviceVersions> = api.requestVersions()
    }

    /**
     * Null before setProtocolHandler and after notifyDisconnected.
     */
    private var handler: MellaNorHandler? = null
    private val settings = Settings()
    /**
     * Set only by requestScreenInfo; getTouchMode yields null until that request has completed.
     */
    private var screenInfo: ScreenInfo? = null
    /**
     * Kept so that setProtocolHandler can hook a handler set later to the same delegate.
     */
    private var delegate: ProtocolDelegate? = null

    /**
     * Starts as ButtonAndTouch with Default aim and is replaced only by setModes after the device
     * has replied.
     */
    var currentModes: Pair<ScanTriggerMode, AimMode> = Pair(ScanTriggerMode.ButtonAndTouch, AimMode.Default)
        private set
    /**
     * Null until a requestVersions reply arrives; all the version aliases write it through
     * requestVersions.
     */
    var deviceVersions: DeviceVersions? = null
        private set
    /**
     * Holds only names that FontRegistry knows, each with its TextLayout; setSupportedFonts
     * replaces the whole map.
     */
    var loadedFonts: Map<String, TextLayout> = emptyMap()
        private set

    /**
     * False while no handler is set; otherwise the handler's own isReady.
     */
    val isConnected: Boolean
        get() = handler?.isReady == true

    val deviceProtocol: MellaNorHandler
        get() = requireHandler()

    /**
     * Empty text when there is no handler, no UART service or no log from it.
     */
    val protocolLog: String
        get() = handler?.uartService?.dumpLog() ?: ""

    val middlewareLog: String
        get() = protocolLog

    fun getSettings() = settings

    fun setProtocolHandler(handler: MellaNorHandler) {
        this.handler = handler
        // A delegate attached before any handler existed gets its listener installed on this
        // handler now, so attach and setProtocolHandler may be called in either order.
        delegate?.let { attach(it) }
    }

    fun requireHandler(): MellaNorHandler = handler ?: throw SimpleException("No protocol session. Connect the device first.")

    /** Hands the session's events, disconnects and errors to [delegate]. */
    fun attach(delegate: ProtocolDelegate) {
        this.delegate = delegate
        // Replaces any listener the handler had, so only the latest delegate receives the
        // session's callbacks; with no handler, only the delegate is stored.
        handler?.listener = object : MellaNorHandler.Listener {
            override fun onDisconnected(reason: DisconnectReason) = delegate.didDisconnect(reason)
            override fun onError(throwable: Throwable) = delegate.onError(throwable)
            override fun onEvent(event: Event) = delegate.didReceiveEvent(event)
        }
    }

    fun notifyDisconnected(reason: DisconnectReason) {
        // Only the reference is dropped and the connection is not closed here; the delegate stays
        // for the next setProtocolHandler.
        handler = null
    }

    /**
     * requireHandler runs inside the Task, so a missing handler fails the returned task rather
     * than this call.
     */
    fun <T> sendCommand(command: Command<T>): Task<T> = Task {
        requireHandler().getResponseToRequest(command).await().parsedValue
    }

    /**
     * Unlike sendCommand, requireHandler runs at the call, so without a session this throws before
     * a Task is returned.
     */
    fun disconnect(reason: DisconnectReason?): Task<Unit> = requireHandler().closeConnection(reason)

    fun requestVersions(cancel: CancelSignal? = null): Task<DeviceVersions> = Task {
        // deviceVersions is written only after the reply is awaited, so a failed request leaves
        // the previous value in place.
        sendCommand(GetVersionsCommand(cancel)).await().also { deviceVersions = it }
    }

    fun getDeviceVersions(cancel: CancelSignal?): Task<DeviceVersions> = requestVersions(cancel)
    fun readDeviceVersions(cancel: CancelSignal?): Task<DeviceVersions> = requestVersions(cancel)

    fun requestScreenInfo(cancel: CancelSignal? = null): Task<ScreenInfo> = Task {
        sendCommand(GetScreenInfoCommand(cancel)).await().also { screenInfo = it }
    }

    /** The screen info read at connect; touch events are scaled by it. */
    fun getTouchMode(): Task<ScreenInfo?> = Task { screenInfo }

    fun requestOperationData(cancel: CancelSignal? = null): Task<OperationData> = sendCommand(GetOperationDataCommand(cancel))

    fun requestEventLimit(cancel: CancelSignal? = null): Task<Int> = sendCommand(GetEventLimitCommand(cancel))

    /**
     * The names are returned but not stored; setSupportedFonts is the separate step that fills
     * loadedFonts.
     */
    fun requestFonts(cancel: CancelSignal? = null): Task<List<String>> = sendCommand(GetFontsCommand(cancel))

    fun setSupportedFonts(names: List<String>) {
        // Names that FontRegistry cannot find are dropped, and a repeated name gives one entry;
        // for example, ["A", "X"] with only A registered yields a map with key A alone.
        loadedFonts = names.mapNotNull { name -> FontRegistry.instance.findFont(name)?.let { name to it } }.toMap()
    }

    fun setModes(triggerMode: ScanTriggerMode, aimMode: AimMode): Task<Unit> = Task {
        // No cancel signal is passed, and currentModes changes only once this reply has been
        // awaited.
        sendCommand(ChangeTriggerModeCommand(triggerMode, aimMode, null)).await()
        currentModes = Pair(triggerMode, aimMode)
    }

    fun setPingConfig(count: Int, intervalSeconds: Double, timeoutSeconds: Double, action: PingFailureAction): Task<Unit> = Task {
        // SetPingConfigCommand turns the seconds into whole milliseconds and drops fractions, so
        // 2.5 s is sent as 2500 ms and 0.0015 s as 1 ms.
        sendCommand(SetPingConfigCommand(count, intervalSeconds, timeoutSeconds, action)).await()
    }

    fun setSleepMode(enabled: Boolean, cancel: CancelSignal? = null): Task<Unit> = Task {
        sendCommand(SetSleepModeCommand(enabled, cancel)).await()
    }

    fun setLongTriggerDuration(durationMs: Int = defaultLongTriggerDurationMs, cancellationToken: CancelSignal? = null): Task<Unit> = Task {
        sendCommand(SetLongTriggerDurationCommand(durationMs, cancellationToken)).await()
    }

    /** Sends the decoder board's SSI commands one after another. */
    fun sendSSICommandToDecoderBoard(decoderSettings: DecoderBoardConfig?, scanSettings: Any?, cancel: CancelSignal? = null): Task<Unit> = Task {
        // Nothing is sent when the settings or their SSI command list is null; each command waits
        // for the previous reply.
        decoderSettings?.ssiCommands?.forEach {
            // Checked before every send, so cancelling stops the remaining commands but not the
            // one already awaited.
            cancel?.rethrowIfCancelled()
            sendCommand(it).await()
        }
    }

    fun setScanEventType(type: ScanEventInfo): Task<Unit> = Task {
        sendCommand(SetScanEventTypeCommand(type)).await()
    }

    fun shutdown(force: Boolean): Task<Unit> = Task {
        sendCommand(ShutdownCommand(force)).await()
    }

    fun triggerBeeper(repeat: Int, pulseMs: Int, pauseMs: Int, intensity: Int): Task<Unit> = Task {
        // The four numbers go to TriggerBeeperBurstCommand unchanged, and no cancel signal is
        // passed; triggerVibrator below works the same way.
        sendCommand(TriggerBeeperBurstCommand(repeat, pulseMs, pauseMs, intensity, null)).await()
    }

    fun triggerVibrator(repeat: Int, pulseMs: Int, pauseMs: Int, intensity: Int): Task<Unit> = Task {
        sendCommand(TriggerVibratorBurstCommand(repeat, pulseMs, pauseMs, intensity, null)).await()
    }

    fun getUpdateStatus(cancel: CancelSignal? = null): Task<UpdateStatuses> = sendCommand(GetUpdateStatusCommand(cancel))

    fun changeInstallationAllowed(allowed: Boolean, cancel: CancelSignal? = null): Task<Unit> = Task {
        sendCommand(ChangeInstallationAllowedCommand(allowed, cancel)).await()
    }

    fun setUpdateMode(enabled: Boolean): Task<Unit> = Task {
        sendCommand(SetUpdateModeCommand(enabled)).await()
    }

    /** Prepares the upload of [file]; its chunks go out as Load<UpdateType> commands of at most one UART write. */
    fun sendSoftwareFile(file: HexFile, cancel: CancelSignal?, progress: (SoftwareUpdateProgress) -> Unit): Task<SoftwareFileContext> = Task {
        // The chunk size is the UART service's payload size, read when the task runs; with no
        // handler the task fails here.
        val chunkSize = requireHandler().uartService.getPayloadSize()
        // This task only builds the context; each chunk is sent later, when the context calls this
        // lambda, as one LoadSoftwarePackageCommand carrying the chunk count and index.
        SoftwareFileContext(device, file, chunkSize, cancel, { count: Int, index: Int, chunk: Payload, type: UpdateType, token: CancelSignal? ->
            sendCommand(LoadSoftwarePackageCommand(count, index, type, chunk, token))
        }, progress)
    }

    override fun setScreenActive(screen: Int, activate: Boolean, abort: CancelSignal?): Task<Unit> = Task {
        sendCommand(SetScreenActiveCommand(screen, activate, abort)).await()
    }

    override fun setOverlayActive(overlay: Int, activate: Boolean, abort: CancelSignal?): Task<Unit> = Task {
        sendCommand(SetOverlayActiveCommand(overlay, activate, abort)).await()
    }

    override fun setElement(screen: Int, element: Int, strokeMode: StrokeMode, rect: Rect, rawData: ByteArray, fillContentFrame: Boolean, abort: CancelSignal?): Task<Unit> = Task {
        sendCommand(SetElementCommand(screen, element, strokeMode, rect, rawData, abort)).await()
    }

    fun setMultipleElements(message: SetMultipleElementsMessage): Task<Unit> = Task {
        sendCommand(message).await()
    }

    override fun handleMessage(message: SetMultipleElementsMessage): Task<Unit> = setMultipleElements(message)

    // The layout managers' listener: the device is their surface, and their events (button
    // clicks) and errors take the same path as the session's.
    override fun getSurface(): BELRIVIODevice = device

    override fun onEvent(event: Event) {
        // Dropped until attach has set a delegate; onError below behaves the same way.
        delegate?.didReceiveEvent(event)
    }

    override fun onError(cause: Throwable) {
        delegate?.onError(cause)
    }
}
