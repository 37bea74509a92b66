package definition

import app.coroutine.bridge.CancelSignal
import app.cysazo.number.toHexByteString
import app.cysazo.number.toPaddedHex
import app.mellanor.record.Payload
import app.mellanor.record.PayloadDecoder
import com.belrivio.core.shared.mellanor.event.ScanEventInfo
import com.belrivio.core.shared.util.PingFailureAction
import device.protocol.ParsedResponse
import device.protocol.ResponseParser
import device.protocol.UpdateStatuses

/*
 * Commands of the device API that have no class of their own in the protocol files. Flags go as
 * one character "1"/"0", numbers as upper-case hex like the other commands.
 */

private fun flag(value: Boolean) = if (value) "1" else "0"

/** `SetPingConfig` CC IIII TTTT A: count, interval and timeout in ms, action on failure. */
class SetPingConfigCommand(count: Int, intervalSeconds: Double, timeoutSeconds: Double, action: PingFailureAction, cancelSignal: CancelSignal? = null) :
    ActionCommand("SetPingConfig", Payload(count.toHexByteString() + (intervalSeconds * 1000).toInt().toPaddedHex(4) +
            (timeoutSeconds * 1000).toInt().toPaddedHex(4) + action.code.toPaddedHex(1)), cancelSignal)

/** `SetSleepMode` F. */
class SetSleepModeCommand(enabled: Boolean, cancelSignal: CancelSignal? = null) :
    ActionCommand("SetSleepMode", Payload(flag(enabled)), cancelSignal)

/** `Shutdown` F: F = 1 shuts down at once. */
class ShutdownCommand(force: Boolean, cancelSignal: CancelSignal? = null) :
    ActionCommand("Shutdown", Payload(flag(force)), cancelSignal)

/** `SetLongTriggerDuration` DDDD: milliseconds a press must last to count as a long trigger. */
class SetLongTriggerDurationCommand(durationMs: Int, cancelSignal: CancelSignal? = null) :
    ActionCommand("SetLongTriggerDuration", Payload(durationMs.toPaddedHex(4)), cancelSignal)

/** `SetScanEventType` TT: the code of the scan event kind the device sends. */
class SetScanEventTypeCommand(type: ScanEventInfo, cancelSignal: CancelSignal? = null) :
    ActionCommand("SetScanEventType", Payload(type.code.toHexByteString()), cancelSignal)

/** `ChangeInstallationAllowed` F. */
class ChangeInstallationAllowedCommand(allowed: Boolean, cancelSignal: CancelSignal? = null) :
    ActionCommand("ChangeInstallationAllowed", Payload(flag(allowed)), cancelSignal)

/** `SetUpdateMode` F. */
class SetUpdateModeCommand(enabled: Boolean, cancelSignal: CancelSignal? = null) :
    ActionCommand("SetUpdateMode", Payload(flag(enabled)), cancelSignal)

/** `SetScreenActive` SS F. */
class SetScreenActiveCommand(screen: Int, activate: Boolean, cancelSignal: CancelSignal? = null) :
    ActionCommand("SetScreenActive", Payload(screen.toHexByteString() + flag(activate)), cancelSignal)

/** `SetOverlayActive` OO F. */
class SetOverlayActiveCommand(overlay: Int, activate: Boolean, cancelSignal: CancelSignal? = null) :
    ActionCommand("SetOverlayActive", Payload(overlay.toHexByteString() + flag(activate)), cancelSignal)

/** `GetEventLimit` → hex number of events the device buffers. */
class GetEventLimitCommand(cancelSignal: CancelSignal? = null) :
    Command<Int>("GetEventLimit", Payload.empty(), ResponseParser { PayloadDecoder.decodeInt(it.requestPayload) }, cancelSignal)

/** `GetFonts` → the names of the fonts the device holds, separated by ",". */
class GetFontsCommand(cancelSignal: CancelSignal? = null) :
    Command<List<String>>("GetFonts", Payload.empty(), ResponseParser { r: ParsedResponse<List<String>> ->
        r.requestPayload.text.split(',').map { it.trim() }.filter { it.isNotEmpty() }
    }, cancelSignal)

/** `GetUpdateStatus` → UpdateStatuses. */
class GetUpdateStatusCommand(cancelSignal: CancelSignal? = null) :
    Command<UpdateStatuses>("GetUpdateStatus", Payload.empty(), UpdateStatuses.UpdateStatusParser.instance, cancelSignal)
