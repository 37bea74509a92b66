package app.connection.manager

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import app.address.Device
import app.address.DeviceImpl
import app.address.DeviceListener
import app.address.MacAddress
import app.address.ScanCallback2
import app.address.ScanCode
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.error.handling.userMessage
import app.events.AndroidPlatform
import app.scanner.barcode.ScanData
import ble.exception.gatt.BluetoothNotInitializedException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import com.belrivio.core.android.R
import com.belrivio.core.android.SdkHost
import com.belrivio.core.android.framework.BELRIVIOConnectionManager
import com.belrivio.core.shared.mellanor.event.AbortShutdown
import com.belrivio.core.shared.mellanor.event.DoubleTriggerEvent
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.RequestShutdown
import com.belrivio.core.shared.mellanor.event.ScanEvent
import com.belrivio.core.shared.mellanor.event.TouchEvent
import com.belrivio.core.shared.mellanor.event.TriggerEvent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class ConnectionManagerTest {
    private lateinit var manager: BELRIVIOConnectionManager
    /**
     * A thread-safe list, since the listener adds to it while ScannerHost.waitUntil reads it.
     */
    private val heard = CopyOnWriteArrayList<String>()

    // The manager holds listeners weakly, so the test keeps this one.
    private val listener = object : DeviceListener {
        override fun onReady(device: Device) { heard += "ready ${device.address}" }
        override fun onBarcodeScanned(device: Device, barcode: ScanData, event: ScanEvent) { heard += "scan ${event.data}" }
        override fun onEvent(device: Device, event: Event) {
            if (event is TriggerEvent) heard += "trigger"
            if (event is DoubleTriggerEvent) heard += "double trigger"
            if (event is RequestShutdown) heard += "shutdown requested"
            if (event is AbortShutdown) heard += "shutdown aborted"
            // A touch that shuts the scanner down is consumed and does not come here.
            if (event is TouchEvent) heard += "touch"
        }
        override fun onUpdateProgress(device: Device, progress: SoftwareUpdateProgress) { heard += "progress ${progress.progressPercent}" }
        override fun onBatteryLevelChanged(device: Device, level: Int) { heard += "battery $level" }
        override fun onScanStopped(device: Device, reason: DisconnectReason) { heard += "disconnected $reason" }
    }

    @Before
    fun start() {
        manager = SdkHost.start()
        manager.addListener(listener)
    }

    // A manager left running would go on scanning and reconnecting in the next test.
    @After
    fun stop() {
        // Auto-connect goes off on every known device before destroy; only the completion of the
        // devices task is waited for, and its result is ignored.
        manager.deviceTable.allDevices.forEach { it.isAutoConnect = false }
        manager.devices.outcome()
        manager.destroy()
    }

    /** Runs the main looper until the task completes; its result or failure. */
    private fun <T> Task<T>.outcome(): Result<T> {
        var outcome: Result<T>? = null
        // runCatching stores a failure instead of throwing it inside the callback, so callers
        // choose between getOrThrow and exceptionOrNull.
        onComplete { outcome = runCatching { it.getOrThrow() } }
        ScannerHost.waitUntil(30_000) { outcome != null }
        return outcome!!
    }

    /**
     * Connects by address and throws if the connection task failed.
     */
    private fun connect(scanner: ScannerStandIn): Device = manager.connect(MacAddress(scanner.address)).outcome().getOrThrow()

    private fun connectByCode(code: String, scanner: ScannerStandIn): Device {
        scanner.readBarcode(ScanCode(code).connectString)
        return manager.connectAsync(ScanCode(code)).outcome().getOrThrow()
    }

    @Test
    fun searchFindsTwoScanners() {
        ScannerStandIn("C0:FF:EE:00:00:01")
        ScannerStandIn("C0:FF:EE:00:00:02")
        val found = CopyOnWriteArrayList<String>()
        val cancel = CancelSignal()
        // Only ADD changes are collected; the set comparison below ignores the order in which the
        // two scanners arrive.
        manager.searchForDevices(cancel) { record, type ->
            if (type == ConnectionManager.DeviceChangeType.ADD) found += "${record.name} ${record.address}"
        }
        ScannerHost.waitUntil { found.size == 2 }
        cancel.cancel()
        assertEquals(setOf("HS 50 C0:FF:EE:00:00:01", "HS 50 C0:FF:EE:00:00:02"), found.toSet())
    }

    @Test
    fun connectByAddressReachesReadyAfterSetUp() {
        val scanner = ScannerStandIn("C0:FF:EE:00:00:01")
        val device = connect(scanner)
        ScannerHost.waitUntil { "ready C0:FF:EE:00:00:01" in heard }
        assertTrue(device.isConnected)
        // The action name is the assertion message, so a failure names the missing request.
        for (action in listOf("GetVersions", "GetScreenInfo", "GetOperationData")) assertTrue(action, scanner.hasRequest(action))
        assertEquals(247, scanner.mtu)
    }

    @Test
    fun scannerNamedHSD50IsAcceptedLikeHS50() {
        assertTrue(connect(ScannerStandIn("C0:FF:EE:00:00:05", name = "HSD50")).isConnected)
    }

    @Test
    fun connectByCodeConnectsTheScannerThatReadTheBarcode() {
        val other = ScannerStandIn("C0:FF:EE:00:00:01")
        val scanner = ScannerStandIn("C0:FF:EE:00:00:02")
        val device = connectByCode("ABCDE", scanner)
        assertEquals(MacAddress("c0-ff-ee-00-00-02"), device.address)
        assertTrue(scanner.isConnected)
        assertFalse(other.isConnected)
    }

    @Test
    fun eventsReachTheListenerAndCommandsReachTheScanner() {
        val scanner = ScannerStandIn("C0:FF:EE:00:00:01")
        val device = connect(scanner)
        scanner.scan("012345678905")
        val now = System.currentTimeMillis()
        scanner.trigger(now)
        // Each event is handled in a task of its own: the second press goes out once the first was seen.
        ScannerHost.waitUntil { "trigger" in heard }
        // A second press 120 ms after the first is reported as a double trigger.
        scanner.trigger(now + 120)
        scanner.battery(85)
        ScannerHost.waitUntil { heard.containsAll(listOf("scan 012345678905", "double trigger", "battery 85")) }

        device.connectionManager.triggerBeeper(2, 100, 50, 90).outcome().getOrThrow()
        // Other feedback lines are filtered out; exactly one beeper burst line with this encoding
        // must have arrived.
        assertEquals(listOf("TriggerBeeperBurst020640325A"), scanner.feedback.filter { it.startsWith("TriggerBeeperBurst") })
    }

    @Test
    fun anAbortedShutdownWithNoLayoutToRestoreLetsTouchesThroughAgain() {
        val scanner = ScannerStandIn("C0:FF:EE:00:00:01")
        val device = connect(scanner)
        ScannerHost.waitUntil { "ready C0:FF:EE:00:00:01" in heard }
        // Request and abort are each waited for in turn, so the touch below comes after the
        // aborted shutdown.
        scanner.requestShutdown()
        ScannerHost.waitUntil { "shutdown requested" in heard }
        scanner.abortShutdown()
        ScannerHost.waitUntil { "shutdown aborted" in heard }
        scanner.touch(100, 50)
        ScannerHost.waitUntil { "touch" in heard }
        assertTrue(device.isConnected)
    }

    @Test
    fun updateProgressReportedByADeviceReachesTheListeners() {
        val device = connect(ScannerStandIn("C0:FF:EE:00:00:01"))
        (device as DeviceImpl).listener!!.onUpdateProgress(device, SoftwareUpdateProgress(true, 40, 12, UpdateType.FirmwareMCU))
        // The line above calls the device's own listener directly, as a device reporting progress
        // would; the test listener hearing 40 shows the manager passes the report on.
        ScannerHost.waitUntil { "progress 40" in heard }
    }

    @Test
    fun aDeviceReplacedAtItsAddressGivesUpItsCode() {
        ScannerStandIn("C0:FF:EE:00:00:01")
        val record = SdkHost.search(manager).first()
        // A fresh DeviceRegistry, apart from the manager's table, so only the puts below are in
        // it.
        val table = DeviceRegistry()
        table.putDevice(record.address, record.withCode(ScanCode("ABCDE")).device)
        // The second put at the same address replaces the device that held ABCDE.
        table.putDevice(record.address, record.withCode(ScanCode("FGHIJ")).device)
        assertNull(table.findDeviceByCode(ScanCode("ABCDE")))
        // The freed code can be registered again.
        table.putDevice(record.address, record.withCode(ScanCode("ABCDE")).device)
    }

    @Test
    fun aResetTimeoutReplacesTheEarlierOne() {
        val callback = ScanCallback2 { _, _ -> }
        // Starts with a 500 ms timeout, which resetTimeout then raises to 60 s.
        val extended = manager.scanner.startJob(callback, 500, false, null)
        extended.resetTimeout(60_000)
        // A 2 s job used as a clock: once it has stopped, 2 s have passed, well beyond the first
        // 500 ms, so extended still being active shows the reset replaced that timeout.
        val reference = manager.scanner.startJob(callback, 2_000, false, null)
        ScannerHost.waitUntil { !reference.isActive() }
        assertTrue(extended.isActive())
        // Stopped by hand, since its 60 s timeout would outlast the test.
        extended.stop()
    }

    @Test
    fun closeConnectionDisconnectsAndADroppedCodeScannerIsReconnected() {
        val first = ScannerStandIn("C0:FF:EE:00:00:01")
        val device = connect(first)
        device.closeConnection().outcome().getOrThrow()
        ScannerHost.waitUntil { !first.isConnected }
        assertFalse(device.isConnected)

        val scanner = ScannerStandIn("C0:FF:EE:00:00:02")
        val coded = connectByCode("FGHIJ", scanner)
        // Cleared so the ready entry from the connect above cannot satisfy the wait for the
        // reconnect.
        heard.clear()
        scanner.dropConnection()
        ScannerHost.waitUntil { heard.any { it.startsWith("disconnected") } }
        // The reconnect needs no call from the test; up to 30 s are allowed for it.
        ScannerHost.waitUntil(30_000) { "ready C0:FF:EE:00:00:02" in heard && coded.isConnected }
        assertTrue(scanner.isConnected)
    }

    @Test
    fun staleBondIsRemovedBeforeConnecting() {
        val bonded = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:03")
        // Marks C0:FF:EE:00:00:03, a scanner other than the one connected below, as bonded.
        shadowOf(bonded).setCreatedBond(true)
        // A lower-case, dashed address names the same scanner.
        AndroidPlatform.devicePairingManager.pairAsync(MacAddress("c0-ff-ee-00-00-03")).outcome().getOrThrow()
        assertEquals(BluetoothDevice.BOND_BONDED, bonded.bondState)
        connect(ScannerStandIn("C0:FF:EE:00:00:01"))
        // Connecting to C0:FF:EE:00:00:01 has removed the bond of the other address.
        assertEquals(BluetoothDevice.BOND_NONE, bonded.bondState)
    }

    @Test
    fun bluetoothOffGivesTheTypedErrorWithItsMessage() {
        ScannerStandIn("C0:FF:EE:00:00:01")
        // With the adapter off, connect fails; outcome hands back the failure instead of throwing
        // it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        val error = manager.connect(MacAddress("C0:FF:EE:00:00:01")).outcome().exceptionOrNull()
        assertTrue("$error", error is BluetoothNotInitializedException)
        // The user message is the string resource asking to enable Bluetooth.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.enable_bluetooth_message), error!!.userMessage)
    }
}
