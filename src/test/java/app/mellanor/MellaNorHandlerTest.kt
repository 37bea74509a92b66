/*
 * Tests the scanner text protocol stack above the UART. UARTPacketMiddleware splits incoming text
 * into lines, CRPRequestResponseHandler pairs requests with replies, and MellaNorHandler opens the
 * session and turns event lines into Event objects. MemoryUart plays the scanner: requests go out
 * as ? plus a two-digit hex id and the action, replies come back as ! with the same id and action,
 * and events arrive as + with a sequence number. Each test builds the stack with session, which
 * waits for the ConnectEvent handshake, then feeds lines and checks what was sent and delivered.
 */
package app.mellanor

import app.connection.manager.ConnectionManager
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.mellanor.record.Payload
import app.uart.UartListener
import app.uart.UartService
import ble.exception.ProtocolRequestException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import com.belrivio.core.shared.mellanor.event.BatterySOCChangedEvent
import com.belrivio.core.shared.mellanor.event.Event
import com.belrivio.core.shared.mellanor.event.ExtendedScanEvent
import com.belrivio.core.shared.mellanor.event.ScanEvent
import com.belrivio.core.shared.mellanor.event.TouchEvent
import com.belrivio.core.shared.mellanor.event.TriggerEvent
import com.belrivio.core.shared.platform.Analytics
import com.belrivio.core.shared.platform.Logger
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformDefaults
import com.belrivio.core.shared.platform.PlatformTag
import com.belrivio.core.shared.platform.PlatformType
import com.belrivio.core.shared.util.Version
import definition.ActionCommand
import definition.ExecuteSsiCommand
import definition.GetOperationDataCommand
import definition.GetScreenInfoCommand
import definition.GetVersionsCommand
import definition.TriggerBeeperBurstCommand
import app.coroutine.bridge.TimeoutException
import device.protocol.AckResponse
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import protocol.BaseMessage
import protocol.CRPRequestResponseHandler
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** A scanner's UART in memory: records every line sent and answers requests from [replies]. */
class MemoryUart(private val replies: Map<String, String>, override val maxActiveRequests: Int = 4, override val isTerminatorWritable: Boolean = false) : UartService {
    /**
     * Set by UARTPacketMiddleware when it wraps this UART; feed needs it set.
     */
    override var listener: UartListener? = null
    /**
     * Volatile, as the test thread flips it while protocol code may read it on other threads.
     */
    @Volatile var connected = true
    /** What each look at isConnected saw. */
    val connectedReads = CopyOnWriteArrayList<Boolean>()
    /**
     * Each read is logged, so a test can wait until the middleware has seen a given state.
     */
    override val isConnected get() = connected.also { connectedReads += it }
    val sent = CopyOnWriteArrayList<String>()
    val terminators = CopyOnWriteArrayList<Byte>()

    /**
     * Records each line without its carriage return. A line made of ?, two hex digits and an
     * action gets the mapped reply, if any, fed back under the same id; other lines, such as the -
     * acknowledgement, get none. Example: ?01GetVersions with a GetVersions entry feeds
     * !01GetVersions followed by that entry.
     */
    override fun send(message: Payload, withResponse: Boolean, cancel: CancelSignal?) = Task<Unit> {
        val line = message.text.removeSuffix("\r")
        sent += line
        val request = Regex("^\\?([0-9A-F]{2})([A-Za-z]+)").find(line) ?: return@Task
        val (id, action) = request.destructured
        replies[action]?.let { feed("!$id$action$it") }
    }

    /** The scanner opens the session when the app attaches. */
    override fun enableNotifications() = Task<Unit> { feed("+00ConnectEvent") }

    /**
     * Adds the carriage return that ends each incoming line and hands it to the listener directly,
     * on the caller's thread.
     */
    fun feed(line: String) = listener!!.onMessage(Payload(line + "\r"))

    override fun setVersion(version: Version?) {}
    override fun getPayloadSize() = 244
    /**
     * Only records the new terminator, so tests can see which byte was asked for.
     */
    override fun changeTerminator(newTerminator: Byte) = Task<Unit> { terminators += newTerminator }
    override fun closeConnection(reason: DisconnectReason?) = Task<Unit> {}
    override fun readModuleVersion() = Task { "0.0.0" }
    override fun getDevice(): Any = "memory"
    override fun dumpLog() = ""
}

@RunWith(RobolectricTestRunner::class)
class MellaNorHandlerTest {
    private val events = LinkedBlockingQueue<Event>()
    private val errors = LinkedBlockingQueue<Throwable>()

    @Before
    fun platform() {
        // Initializes the shared Platform with do-nothing logging and analytics and an Android tag
        // before each test.
        val logger = object : Logger {
            override fun debug(tag: String, message: String) {}
            override fun error(tag: String, message: String, throwable: Throwable) {}
            override fun info(tag: String, message: String) {}
            override fun exportLogToFile(connectionManager: ConnectionManager?): Task<File> = Task { File("log") }
        }
        val analytics = object : Analytics {
            override fun setUserProperty(key: String, value: Boolean) {}
            override fun setCustomValue(key: String, value: String) {}
            override fun recordException(t: Throwable) {}
            override fun trackEvent(name: String, map: Map<String, String>?) {}
        }
        val tag = object : PlatformTag {
            override val os = PlatformType.ANDROID
        }
        Platform.initialize(logger, analytics, tag, object : PlatformDefaults {})
    }

    private fun session(uart: MemoryUart): Pair<MellaNorHandler, CRPRequestResponseHandler> {
        val connection = UARTPacketMiddleware(uart)
        val protocol = CRPRequestResponseHandler(connection)
        val handler = MellaNorHandler(connection, protocol, null)
        // Set before initialize runs, so it is in place for anything delivered during the
        // handshake.
        handler.listener = object : MellaNorHandler.Listener {
            override fun onEvent(event: Event) {
                events.add(event)
            }

            override fun onError(throwable: Throwable) {
                errors.add(throwable)
            }
        }
        // Blocks until the ConnectEvent exchange finishes, failing after 5 s.
        runBlocking { withTimeout(5000) { handler.initialize().await() } }
        return handler to protocol
    }

    /**
     * Waits up to 5 s for the next delivered event; a missing one fails the test.
     */
    private fun nextEvent(): Event = events.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no event delivered")

    /**
     * Polls check every 10 ms and fails the test after 5 s.
     */
    private fun waitUntil(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(10)
        }
    }

    @Test
    fun connectEventOpensTheSessionAndIsAcknowledged() {
        val uart = MemoryUart(emptyMap())
        val (handler, _) = session(uart)

        assertTrue(handler.isReady)
        // Consumed by the session: the app's listener does not see it.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS))
        // The acknowledgement goes out asynchronously, so the test waits for it: a - with the
        // event's code and name, then the ASCII ACK character.
        waitUntil { uart.sent.isNotEmpty() }
        assertEquals("-00ConnectEvent\u0006", uart.sent[0])
    }

    @Test
    fun commandsSendTheirRequestAndParseTheReply() = runBlocking {
        val uart = MemoryUart(
            mapOf(
                "GetVersions" to "091.4.0-135031.0031.0031.4031.0031.0031.0",
                "GetScreenInfo" to "041.54041.54C8C8C8C8",
                "GetOperationData" to "00000BA50000023000000E100000006400000032000000FA00000003",
                "ExecuteSSICommand" to "04D000",
                "TriggerBeeperBurst" to "\u0006",
            )
        )
        val (handler, _) = session(uart)

        // Each command sends a request with the next id, 01 to 05 below, and parses the reply text
        // into typed values.
        val versions = handler.getResponseToRequest(GetVersionsCommand(null)).await().parsedValue
        assertEquals(Version("1.4.0-135"), versions.firmwareVersion)
        assertEquals(Version("1.4"), versions.protocolVersion)

        val screen = handler.getResponseToRequest(GetScreenInfoCommand(null)).await().parsedValue
        assertEquals(200.0, screen.width, 0.0)
        assertEquals(199, screen.maxColumn)

        val operation = handler.getResponseToRequest(GetOperationDataCommand(null)).await().parsedValue
        assertEquals(298.1, operation.maxTemperatureKelvin, 1e-9)
        assertEquals(2.5, operation.chargingCycles, 1e-9)

        assertNotNull(handler.getResponseToRequest(ExecuteSsiCommand("ABCD", null)).await().parsedValue)
        assertNotNull(handler.getResponseToRequest(TriggerBeeperBurstCommand(1, 50, 49, 90, null)).await().parsedValue)

        // The exact request lines in sending order; the ids rise by one per request.
        assertEquals(
            listOf(
                "?01GetVersions",
                "?02GetScreenInfo",
                "?03GetOperationData",
                "?04ExecuteSSICommand06ABCD",
                "?05TriggerBeeperBurst010320315A",
            ),
            uart.sent.filter { it.startsWith("?") }
        )
    }

    @Test
    fun aTerminatorChangeSwitchesTheUartToTheRequestedTerminator() = runBlocking {
        val uart = MemoryUart(mapOf("ChangeTerminator" to "\u0006"), isTerminatorWritable = true)
        val (handler, _) = session(uart)
        // With ACK as the ChangeTerminator reply, changeTerminator succeeds and the UART was told
        // to use 0x0A.
        assertTrue(handler.changeTerminator(0x0A).await())
        assertEquals(listOf<Byte>(0x0A), uart.terminators)
    }

    @Test
    fun wrongRepliesFailOnlyTheirRequest() = runBlocking {
        // An SSI reply whose length field does not match, and an action answered without ACK.
        val uart = MemoryUart(mapOf("ExecuteSSICommand" to "06D000", "TriggerBeeperBurst" to "X", "GetScreenInfo" to "041.54041.54C8C8C8C8"))
        val (handler, _) = session(uart)

        // Each must fail with ProtocolRequestException; the AssertionError from fail is not
        // caught, so an accepted reply fails the test.
        for (command in listOf(ExecuteSsiCommand("ABCD", null), TriggerBeeperBurstCommand(1, 50, 49, 90, null))) {
            try {
                handler.getResponseToRequest(command).await()
                fail("reply accepted")
            } catch (e: ProtocolRequestException) {
            }
        }
        // The same session still serves a well-formed request afterwards.
        assertEquals(200.0, handler.getResponseToRequest(GetScreenInfoCommand(null)).await().parsedValue.width, 0.0)
    }

    @Test
    fun requestsLeaveInTheOrderTheyWereQueued() {
        // One request in flight at a time, answered by hand: the others wait in the queue.
        val uart = MemoryUart(emptyMap(), maxActiveRequests = 1)
        val (_, protocol) = session(uart)

        val actions = (1..6).map { "Action$it" }
        val messages = actions.map { BaseMessage(ActionCommand(it, Payload.empty(), null), it, Payload.empty(), Version("1.4"), null) }
        // All six are queued at once; with one active request allowed, the fake sees them one at a
        // time.
        messages.forEach { protocol.requestSender.sendRequest(it, false) }
        for (i in 1..6) {
            waitUntil { uart.sent.count { it.startsWith("?") } == i }
            val request = uart.sent.filter { it.startsWith("?") }.last()
            // Answers the last request by echoing its id and action with an ACK, which lets the
            // next one go out.
            uart.feed("!" + request.substring(1) + "\u0006")
        }
        runBlocking { messages.forEach { withTimeout(5000) { it.awaitResponse() } } }

        // Expected ids are 01 to 06 in queue order; the fixed 0 prefix fits only while there are
        // fewer than ten.
        assertEquals(actions.mapIndexed { i, a -> "?0${i + 1}$a" }, uart.sent.filter { it.startsWith("?") })
    }

    @Test
    fun aReplyThatNeverComesFailsAfterTheRetries() = runBlocking {
        val uart = MemoryUart(emptyMap())
        val (handler, _) = session(uart)

        try {
            // The 20 s limit covers the first try and every retry.
            withTimeout(20_000) { handler.getResponseToRequest(GetVersionsCommand(null)).await() }
            fail("no reply, but the request succeeded")
        } catch (e: ProtocolRequestException) {
            // The timeout is the cause; the handler wraps it in ProtocolRequestException.
            assertTrue(e.cause is TimeoutException)
        }
        // First try and three retries, all with the same id.
        assertEquals(List(4) { "?01GetVersions" }, uart.sent.filter { it.startsWith("?") })
    }

    @Test
    fun eventsAreParsedAndDelivered() {
        val uart = MemoryUart(emptyMap())
        session(uart)

        val before = System.currentTimeMillis().toDouble()
        // After ScanEvent comes a four-hex-digit length, 000C = 12, then the 12 barcode
        // characters.
        uart.feed("+01ScanEvent000C012345678905")
        val scan = nextEvent() as ScanEvent
        assertEquals("012345678905", scan.barcode.barcode)
        // The receive time, in unix milliseconds.
        assertTrue(scan.timestamp >= before && scan.timestamp <= System.currentTimeMillis())

        // Parts that come back to back are handled in order and joined.
        uart.feed("+02ExtendedScanEvent070002000006ABCDEF")
        uart.feed("+03ExtendedScanEvent0700020001041234")
        val joined = nextEvent() as ExtendedScanEvent
        assertEquals("ABCDEF1234", joined.barcode.barcode)

        uart.feed("+04TriggerEvent30FA")
        assertEquals(3250, (nextEvent() as TriggerEvent).triggerTimestamp.toMillis())

        // Two four-hex-digit coordinates: 0064 is 100 and 0032 is 50.
        uart.feed("+05Touch00640032")
        val touch = nextEvent() as TouchEvent
        assertEquals(100.0, touch.xTouchLocation, 0.0)
        assertEquals(50.0, touch.yTouchLocation, 0.0)

        // The battery level is hex: 55 gives 85, and 10 below gives 16.
        uart.feed("+06BatterySOCChangedEvent55")
        assertEquals(85, (nextEvent() as BatterySOCChangedEvent).batteryLevel)

        // A repeated event (same sequence number) is delivered once; the next one goes through.
        uart.feed("+06BatterySOCChangedEvent55")
        uart.feed("+07BatterySOCChangedEvent10")
        assertEquals(16, (nextEvent() as BatterySOCChangedEvent).batteryLevel)
        // Events that come back to back all arrive, in their order.
        (8..39).forEach { uart.feed("+%02XBatterySOCChangedEvent%02X".format(it, it)) }
        // The format writes each number as both sequence and level, so levels 8 to 39 must come
        // out in that order.
        assertEquals((8..39).toList(), (8..39).map { (nextEvent() as BatterySOCChangedEvent).batteryLevel })
        // Nothing beyond those 32 events, and no error, within 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
        assertTrue(errors.isEmpty())
    }

    @Test
    fun chunksAreSplitAfterAFailingListenerAndAfterADisconnect() {
        val uart = MemoryUart(emptyMap())
        // Only the middleware, with no handler, so its listener sees each split line as text.
        val connection = UARTPacketMiddleware(uart)
        val lines = LinkedBlockingQueue<String>()
        connection.listener = object : UartListener {
            override fun onMessage(message: Payload) {
                lines.add(message.text)
                // Throws for AB only, to check how the middleware treats a failing listener.
                if (message.text == "AB") throw IllegalStateException("listener failed")
            }
        }
        // The failed message does not stay in front of the next one.
        uart.feed("AB")
        uart.feed("CD")
        assertEquals(listOf("AB", "CD"), List(2) { lines.poll(5, TimeUnit.SECONDS) })
        // A chunk handled while disconnected does not stop the splitting for the next connection.
        uart.connected = false
        uart.feed("EF")
        assertEquals("EF", lines.poll(5, TimeUnit.SECONDS))
        // Waits until the middleware has read isConnected as false before connecting again, so the
        // chunk was handled while disconnected.
        waitUntil { false in uart.connectedReads }
        uart.connected = true
        uart.feed("GH")
        assertEquals("GH", lines.poll(5, TimeUnit.SECONDS))
    }

    @Test
    fun anEventWithAOneDigitCodeKeepsItsWholePayload() {
        val uart = MemoryUart(emptyMap())
        session(uart)

        // With a one-digit sequence number the payload is still 55, read as 85, not cut short.
        uart.feed("+5BatterySOCChangedEvent55")
        assertEquals(85, (nextEvent() as BatterySOCChangedEvent).batteryLevel)
    }

    @Test
    fun aLineThatDoesNotParseIsReportedAndTheSessionGoesOn() = runBlocking {
        val uart = MemoryUart(mapOf("TriggerBeeperBurst" to "\u0006"))
        val (handler, _) = session(uart)

        // Three bad lines: an unknown event name, a sequence number that is not hex, and a
        // ScanEvent whose length 0005 promises more than the two characters AB.
        uart.feed("+01NoSuchEvent12")
        uart.feed("+zzScanEvent0001A")
        uart.feed("+02ScanEvent0005AB")
        // Each bad line gives one error through the listener.
        assertNotNull(errors.poll(5, TimeUnit.SECONDS))
        assertNotNull(errors.poll(5, TimeUnit.SECONDS))
        assertNotNull(errors.poll(5, TimeUnit.SECONDS))

        // Length 0001 and the one character A match, so this line parses, and a request still gets
        // its ACK after the errors.
        uart.feed("+03ScanEvent0001A")
        assertEquals("A", (nextEvent() as ScanEvent).barcode.barcode)
        assertTrue(handler.getResponseToRequest(TriggerBeeperBurstCommand(1, 50, 49, 90, null)).await().parsedValue is AckResponse)
    }
}
