/*
 * Stands in for the scanner hardware: an "HS 50" BLE barcode scanner with a small screen, as seen
 * over Bluetooth LE by the SDK (advertisement, the UART-over-GATT profile 569a3101 and the text
 * protocol spoken over it). Runs under Robolectric: it advertises through the BLE scanner shadow and
 * answers the SDK's GATT calls through the shadow GATT of its device.
 *
 * Usage (in a Robolectric test):
 *   ScannerHost.prepare()                                   // Bluetooth on, BLE, location, permissions
 *   val scanner = ScannerStandIn("C0:FF:EE:00:00:01", rssi = -50)   // advertises at once; make several
 *   scanner.readBarcode("XXConnectHSD50XX:ABCDE")           // from now on it advertises code ABCDE
 *   ... the SDK scans and connects (connectGatt, services, MTU, notifications, modem-in 0x01) ...
 *   ScannerHost.waitUntil { scanner.connectEventSent }      // "+00ConnectEvent" went out
 *   ScannerHost.waitUntil { scanner.hasRequest("ChangeTriggerMode") }
 *   scanner.scan("012345678905"); scanner.extendedScan("ABCDEF1234", 6); scanner.trigger()
 *   scanner.touch(100, 100); scanner.battery(85); scanner.charging(); scanner.removedFromCharger()
 *   scanner.requestShutdown(); scanner.abortShutdown(); scanner.event("SystemShutdownEvent")
 *   scanner.dropConnection()                                // the link goes down from the device side
 * What it was sent: requests (every "?II<Action><payload>"), feedback (beeper, vibrator, LED),
 * screenElements (SetMultipleElements / SetElement payloads), software(type) (the joined chunks of
 * Load<type>), ssiCommands, eventAcks; what it sent: sent (texts without terminator).
 * Its state: versions, screen (200 x 200 at 1.54 inch), counters, eventLimit, fonts, batteryLevel,
 * terminator, mtu; the update status follows the chunks received and ChangeInstallationAllowed.
 * An imager version of 1.1 or more makes the SDK change the terminator.
 */
package stubs.scanner

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ
import android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.Collections
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class ScannerStandIn(val address: String, rssi: Int = -55, val name: String = "HS 50") {

    /** Entries of the GetVersions reply, in the order the protocol lists them. */
    data class Versions(
        val firmware: String = "1.4.0-135", val hardware: String = "1.0", val loader: String = "1.0",
        val protocol: String = "1.4", val bleFirmware: String = "1.0", val ble: String = "1.0",
        val imager: String = "1.0", val touchController: String = "1.0",
    ) {
        fun entries() = listOf(firmware, hardware, loader, protocol, bleFirmware, ble, imager, touchController)
    }

    /** The screen: its diagonal in inch, canvas height and width, touch columns and rows. */
    data class Screen(val inch: String = "1.54", val height: Int = 200, val width: Int = 200, val columns: Int = 200, val rows: Int = 200)

    /** One request as received: id, action and what followed the action. */
    data class Request(val id: String, val action: String, val payload: String)

    var versions = Versions()
    var screen = Screen()
    var rssi = rssi
        set(value) { field = value; advertise() }
    var batteryLevel = 100
        private set
    /** A connect code read from a connect barcode; advertised once set. */
    var code: String? = null
        private set
    // counters reported by GetOperationData
    var maxTemperature = 3031 // 0.1 K
    var maxChargeCapacity = 560 // mAh
    var triggerEvents = 0
    var scanEvents = 0
    var chargeCycles = 0 // x100
    var chargingEvents = 0
    var eventLimit = 32
    var fonts = listOf("LiberationMono", "Bahnschrift_SemiBold", "Bahnschrift_SemiLight")
    private val bornAt = System.currentTimeMillis()

    val requests: MutableList<Request> = Collections.synchronizedList(mutableListOf())
    val feedback: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val screenElements: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val ssiCommands: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val eventAcks: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val sent: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val chunks = HashMap<String, TreeMap<Int, ByteArray>>()
    private val chunkCounts = HashMap<String, Int>()
    private var installationAllowed = false

    @Volatile var terminator: Byte = CR
        private set
    @Volatile var mtu = 23
        private set
    @Volatile var connectEventSent = false
        private set
    private var eventSequence = 0
    private var group = 0
    private val received = ByteArrayOutputStream()
    @Volatile private var link: Link? = null
    private var advertised: ScanResult? = null
    private val worker = Executors.newSingleThreadScheduledExecutor { Thread(it, "scanner-$address").apply { isDaemon = true } }
    private val device: BluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)

    init {
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { attach(it) }
        advertise()
    }

    val isConnected get() = link?.let { shadowOf(it.gatt).isConnected } ?: false

    fun hasRequest(action: String) = synchronized(requests) { requests.any { it.action == action } }

    /** The software chunks of one update type (e.g. "FirmwareMCU"), joined by index. */
    fun software(type: String): ByteArray = synchronized(chunks) {
        chunks[type]?.values?.fold(ByteArray(0)) { all, part -> all + part } ?: ByteArray(0)
    }

    // ---- advertising ----

    /** Puts the current advertisement (name, code, rssi) into the BLE scanner and any running scan. */
    fun advertise() {
        val scanner = BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner
            ?: throw IllegalStateException("Bluetooth is off: call ScannerHost.prepare() first")
        val result = ScanResult(device, ScanRecord.parseFromBytes(advertisementBytes()), rssi, SystemClock.elapsedRealtimeNanos())
        val shadow = shadowOf(scanner)
        // the shadow keeps every result it was given: the old advertisement of this scanner goes
        ReflectionHelpers.getField<MutableSet<ScanResult>>(shadow, "scanResults").remove(advertised)
        shadow.addScanResult(result)
        advertised = result
        shadow.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result) }
    }

    /** Flags, complete local name, then manufacturer data carrying the code; zero-padded as Android reports it. */
    private fun advertisementBytes(): ByteArray {
        val out = ByteArrayOutputStream()
        out.write(byteArrayOf(2, 0x01, 0x06))
        out.write(name.length + 1); out.write(0x09); out.write(name.toByteArray())
        code?.let { out.write(it.length + 3); out.write(0xFF); out.write(0xFF); out.write(0xFF); out.write(it.toByteArray()) }
        return out.toByteArray().copyOf(62)
    }

    /** Reads a barcode: a connect barcode sets the advertised code; connected, it is also sent as a scan. */
    fun readBarcode(text: String) {
        if (text.startsWith(CONNECT_PREFIX)) {
            code = text.removePrefix(CONNECT_PREFIX)
            advertise()
        }
        if (isConnected) scan(text)
    }

    // ---- GATT link ----

    private fun uuid(short: String) = UUID.fromString("569a$short-b87f-490c-92cb-11ba5ea5167c")

    private fun buildService(): BluetoothGattService {
        val service = BluetoothGattService(uuid("3101"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        fun add(short: String, properties: Int) = BluetoothGattCharacteristic(uuid(short), properties, PERMISSION_READ or PERMISSION_WRITE).also {
            if (properties and PROPERTY_NOTIFY != 0) it.addDescriptor(BluetoothGattDescriptor(CCCD, PERMISSION_READ or PERMISSION_WRITE))
            service.addCharacteristic(it)
        }
        add(READ, PROPERTY_NOTIFY or PROPERTY_READ)
        add(WRITE, PROPERTY_WRITE or PROPERTY_WRITE_NO_RESPONSE)
        add(MODEM_OUT, PROPERTY_NOTIFY or PROPERTY_READ)
        add(MODEM_IN, PROPERTY_WRITE)
        add(MODULE_VERSION, PROPERTY_READ).value = "1.0 0".toByteArray()
        add(EXTRA, PROPERTY_NOTIFY)
        add(TERMINATOR, PROPERTY_WRITE)
        return service
    }

    /** Called by the shadow device on connectGatt: exposes the profile and sits between the GATT and the app's callback. */
    private fun attach(gatt: BluetoothGatt) {
        val shadow = shadowOf(gatt)
        val service = buildService()
        shadow.addDiscoverableService(service)
        service.characteristics.filter { it.properties and PROPERTY_NOTIFY != 0 }.forEach { shadow.allowCharacteristicNotification(it) }
        val newLink = Link(gatt, shadow.gattCallback, service)
        shadow.setGattCallback(newLink)
        link = newLink
        // the link comes up a moment after connectGatt returned, as on a phone
        worker.schedule({ if (link === newLink && !shadow.isConnected && !shadow.isClosed) shadow.notifyConnection(address) }, 100, TimeUnit.MILLISECONDS)
    }

    /** Drops the connection from the device side. */
    fun dropConnection() {
        link?.let { shadowOf(it.gatt).notifyDisconnection(address) }
    }

    private fun reset() {
        terminator = CR; mtu = 23; connectEventSent = false
        synchronized(received) { received.reset() }
    }

    @Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
    private inner class Link(val gatt: BluetoothGatt, val app: BluetoothGattCallback, service: BluetoothGattService) : BluetoothGattCallback() {
        val read: BluetoothGattCharacteristic = service.getCharacteristic(uuid(READ))

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            val bytes = characteristic.value.copyOf()
            val short = characteristic.uuid.toString().substring(4, 8)
            app.onCharacteristicWrite(gatt, characteristic, status)
            // the device sees the write one connection interval later, in order
            worker.schedule({ onWritten(this, short, bytes) }, CONNECTION_INTERVAL_MS, TimeUnit.MILLISECONDS)
        }

        override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
            this@ScannerStandIn.mtu = minOf(mtu, MAX_MTU)
            app.onMtuChanged(gatt, this@ScannerStandIn.mtu, status)
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (link === this) link = null
                reset()
            }
            app.onConnectionStateChange(gatt, status, newState)
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) = app.onServicesDiscovered(gatt, status)
        override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            app.onCharacteristicRead(gatt, characteristic, status)
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            app.onCharacteristicChanged(gatt, characteristic)
        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(gatt, descriptor, status)
        override fun onDescriptorRead(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) =
            app.onDescriptorRead(gatt, descriptor, status)
        override fun onPhyUpdate(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyUpdate(gatt, txPhy, rxPhy, status)
        override fun onPhyRead(gatt: BluetoothGatt, txPhy: Int, rxPhy: Int, status: Int) = app.onPhyRead(gatt, txPhy, rxPhy, status)
        override fun onReadRemoteRssi(gatt: BluetoothGatt, rssi: Int, status: Int) = app.onReadRemoteRssi(gatt, rssi, status)
        override fun onReliableWriteCompleted(gatt: BluetoothGatt, status: Int) = app.onReliableWriteCompleted(gatt, status)
        override fun onServiceChanged(gatt: BluetoothGatt) = app.onServiceChanged(gatt)

        /** Device to app: the bytes go out as notifications of at most MTU - 3 bytes on 569a4000. */
        fun notify(bytes: ByteArray) = synchronized(this) {
            bytes.asList().chunked(mtu - 3).forEach {
                read.value = it.toByteArray()
                app.onCharacteristicChanged(gatt, read)
            }
        }
    }

    // ---- protocol ----

    private fun onWritten(from: Link, short: String, bytes: ByteArray) {
        when (short) {
            MODEM_IN -> if (bytes.contentEquals(byteArrayOf(1))) synchronized(this) {
                send(from, "+00ConnectEvent")
                eventSequence = 1
                connectEventSent = true
            }
            TERMINATOR -> if (bytes.size == 1) terminator = bytes[0]
            WRITE -> {
                val messages = mutableListOf<ByteArray>()
                synchronized(received) {
                    received.write(bytes)
                    var all = received.toByteArray()
                    var end = all.indexOf(terminator)
                    while (end >= 0) {
                        messages += all.copyOfRange(0, end)
                        all = all.copyOfRange(end + 1, all.size)
                        end = all.indexOf(terminator)
                    }
                    received.reset(); received.write(all)
                }
                messages.forEach { onMessage(from, String(it, Charsets.ISO_8859_1)) }
            }
        }
    }

    private fun onMessage(from: Link, text: String) {
        when {
            text.startsWith("-") -> eventAcks += text
            text.startsWith("?") && text.length > 3 -> onRequest(from, text.substring(1, 3), text.substring(3))
        }
    }

    private fun onRequest(from: Link, id: String, rest: String) {
        val action = ACTIONS.firstOrNull { rest.startsWith(it) } ?: rest.takeWhile { it.isLetter() }
        val payload = rest.substring(action.length)
        requests += Request(id, action, payload)
        val body = when (action) {
            "GetVersions" -> versions.entries().joinToString("") { hex(it.length, 2) + it }
            "GetScreenInfo" -> with(screen) { hex(inch.length, 2) + inch + hex(inch.length, 2) + inch + hex(height, 2) + hex(width, 2) + hex(columns, 2) + hex(rows, 2) }
            "GetOperationData" -> listOf(maxTemperature, maxChargeCapacity, ((System.currentTimeMillis() - bornAt) / 1000).toInt(),
                triggerEvents, scanEvents, chargeCycles, chargingEvents).joinToString("") { hex(it, 8) }
            "GetEventLimit" -> hex(eventLimit, 2)
            "GetFonts" -> fonts.joinToString(",")
            "GetUpdateStatus" -> updateStatus()
            "ExecuteSSICommand" -> {
                ssiCommands += payload.drop(2)
                // the decoder board answers a command with its ACK packet: length, opcode D0, source, status, checksum
                val ack = listOf(4, 0xD0, 0, 0)
                val packet = ack.joinToString("") { hex(it, 2) } + hex(0x10000 - ack.sum(), 4)
                hex(packet.length, 2) + packet
            }
            else -> { keep(action, payload); "\u0006" }
        }
        send(from, "!$id$action$body")
        if (action == "ChangeTerminator" && payload.isNotEmpty()) terminator = payload[0].code.toByte()
    }

    private fun keep(action: String, payload: String) {
        when {
            action == "SetMultipleElements" || action == "SetElement" -> screenElements += payload
            action in FEEDBACK -> feedback += action + payload
            action == "ChangeInstallationAllowed" -> installationAllowed = payload == "1"
            action.startsWith("Load") -> {
                // count and index (4 hex digits, or 8 for large packages), chunk length (2 hex), chunk
                for (width in intArrayOf(4, 8)) {
                    val length = payload.substring(minOf(2 * width, payload.length), minOf(2 * width + 2, payload.length)).toIntOrNull(16)
                    if (length != null && payload.length == 2 * width + 2 + length) {
                        val type = action.removePrefix("Load")
                        val index = payload.substring(width, 2 * width).toInt(16)
                        synchronized(chunks) {
                            chunkCounts[type] = payload.substring(0, width).toInt(16)
                            chunks.getOrPut(type) { TreeMap() }[index] = payload.substring(2 * width + 2).toByteArray(Charsets.ISO_8859_1)
                        }
                        break
                    }
                }
            }
        }
    }

    /**
     * Per update part: 0 not started, 2 in progress, 3 transmitted (all chunks there), 4 completed
     * (transmitted and installation allowed). Firmware, loader, decoder firmware, decoder config,
     * BLE firmware, BLE script, 8 reserved digits, touch controller.
     */
    private fun updateStatus(): String = synchronized(chunks) {
        fun status(vararg types: String): String {
            val type = types.firstOrNull { chunks.containsKey(it) } ?: return "0"
            return when {
                chunks[type]!!.size < (chunkCounts[type] ?: 0) -> "2"
                installationAllowed -> "4"
                else -> "3"
            }
        }
        status("FirmwareMCU") + status("Bootloader") + status("FirmwareDecoder", "LargeDecoderFW") + "0" + "0" +
            status("ScriptBLE") + "00000000" + status("FirmwareTouch")
    }

    private fun send(to: Link, text: String) {
        sent += text
        to.notify(text.toByteArray(Charsets.ISO_8859_1) + terminator)
    }

    // ---- events ----

    /** Sends an event "+SS<name><payload>"; needs a connection. */
    fun event(name: String, payload: String = "") {
        val to = link ?: throw IllegalStateException("$address is not connected")
        val sequence = synchronized(this) { eventSequence.also { eventSequence = (it + 1) % 256 } }
        send(to, "+" + hex(sequence, 2) + name + payload)
    }

    fun scan(data: String) { scanEvents++; event("ScanEvent", hex(data.length, 4) + data) }

    /** Sends the data as an extended scan in parts of at most [partLength] characters. */
    fun extendedScan(data: String, partLength: Int) {
        scanEvents++
        group = (group + 1) % 256
        val parts = data.chunked(partLength)
        parts.forEachIndexed { i, part -> event("ExtendedScanEvent", hex(group, 2) + hex(parts.size, 4) + hex(i, 4) + hex(part.length, 2) + part) }
    }

    /** A trigger press at [atMillis] (its own clock): seconds digit and milliseconds, wrapping at 10 s. */
    fun trigger(atMillis: Long = System.currentTimeMillis()) {
        triggerEvents++
        event("TriggerEvent", ((atMillis / 1000) % 10).toString() + hex((atMillis % 1000).toInt(), 3))
    }

    fun touch(x: Int, y: Int) = event("TouchEvent", hex(x, 4) + hex(y, 4))

    fun battery(level: Int) { batteryLevel = level; event("BatterySOCChangedEvent", hex(level, 2)) }

    fun charging() { chargingEvents++; event("ChargingEvent") }

    fun removedFromCharger() = event("RemovedFromChargerEvent")

    fun requestShutdown() = event("RequestShutdown")

    fun abortShutdown() = event("AbortShutdown")

    companion object {
        const val CONNECT_PREFIX = "XXConnectHSD50XX:"
        const val MAX_MTU = 247
        private const val CONNECTION_INTERVAL_MS = 15L
        private const val CR: Byte = 0x0D
        private const val READ = "4000"
        private const val WRITE = "4001"
        private const val MODEM_OUT = "4002"
        private const val MODEM_IN = "4003"
        private const val MODULE_VERSION = "4004"
        private const val EXTRA = "4010"
        private const val TERMINATOR = "4021"
        private val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val FEEDBACK = setOf("TriggerBeeperBurst", "TriggerVibratorBurst", "TriggerLEDBurst", "setLedIntensity")
        private val ACTIONS = listOf("GetVersions", "GetScreenInfo", "GetOperationData", "ExecuteSSICommand", "ChangeTerminator",
            "ChangeTriggerMode", "SetMultipleElements", "SetElement") + FEEDBACK

        private fun hex(value: Int, digits: Int) = value.toString(16).uppercase().padStart(digits, '0')
    }
}
