package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import app.collections.sync.BleUartService
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.mellanor.MellaNorHandler
import app.mellanor.UARTPacketMiddleware
import app.mellanor.record.Payload
import com.belrivio.core.android.SdkHost
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBluetoothGatt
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
        val record = SdkHost.search(manager).single()
        assertEquals("HS 50", record.name)
        assertEquals(scanner.address, record.address.toString())
        assertEquals(-48, record.signalStrength) // the signal, as the device list shows it

        // GATT, service lookup, notifications and MTU, then the UART session waits for the ConnectEvent
        val uart = record.decode(CancelSignal()).outcome()
        val connection = UARTPacketMiddleware(uart)
        MellaNorHandler(connection, CRPRequestResponseHandler(connection), null).initialize().outcome()
        assertTrue(scanner.connectEventSent)
        assertEquals(247, scanner.mtu)
        assertTrue(uart.isConnected)

        // Flow control on modem-out, once the ConnectEvent's acknowledgement is out: a block while
        // a write waits, a second block, then one unblock.
        ScannerHost.waitUntil { scanner.eventAcks.isNotEmpty() }
        val gatt = ShadowBluetoothGatt.newInstance(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(scanner.address))
        val modemOut = BluetoothGattCharacteristic(UUID.fromString("569a4002-b87f-490c-92cb-11ba5ea5167c"), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        fun notifyModemOut(value: Byte) = (uart as BleUartService).onCharacteristicChanged(gatt, modemOut.apply { this.value = byteArrayOf(value) })
        notifyModemOut(0)
        val write = uart.send(Payload("x"), false, null)
        ScannerHost.waitUntil { "Send: x" in uart.dumpLog() }
        notifyModemOut(0)
        notifyModemOut(1)
        write.outcome()
    }
}
