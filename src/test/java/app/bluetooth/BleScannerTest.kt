package app.bluetooth

import app.address.ScanCallback2.ScanRecord2
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.mellanor.MellaNorHandler
import app.mellanor.UARTPacketMiddleware
import com.belrivio.core.android.SdkHost
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protocol.CRPRequestResponseHandler
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class BleScannerTest {

    /** Runs the main looper until the task completes; its result. */
    private fun <T> Task<T>.outcome(): T {
        var outcome: Result<T>? = null
        onComplete { outcome = runCatching { it.getOrThrow() } }
        ScannerHost.waitUntil(30_000) { outcome != null }
        return outcome!!.getOrThrow()
    }

    @Test
    fun findsTheScannerAndReceivesItsConnectEventOverGattAndUart() {
        val manager = SdkHost.start()
        val scanner = ScannerStandIn("C0:FF:EE:00:00:07", rssi = -48)
        val found = CopyOnWriteArrayList<ScanRecord2>()
        val cancel = CancelSignal()
        manager.searchForDevices(cancel) { record, _ -> found += record }
        ScannerHost.waitUntil { found.isNotEmpty() }
        cancel.cancel()
        val record = found.single()
        assertEquals("HS 50", record.name)
        assertEquals(scanner.address, record.support.toString())
        assertEquals(-48, record.flags) // the signal, as the device list shows it

        // GATT, service lookup, notifications and MTU, then the UART session waits for the ConnectEvent
        val uart = record.decode(CancelSignal()).outcome()
        val connection = UARTPacketMiddleware(uart)
        MellaNorHandler(connection, CRPRequestResponseHandler(connection), null).initialize().outcome()
        assertTrue(scanner.connectEventSent)
        assertEquals(247, scanner.mtu)
        assertTrue(uart.isConnected)
    }
}
