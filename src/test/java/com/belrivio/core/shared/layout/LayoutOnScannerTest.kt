package com.belrivio.core.shared.layout

import app.address.BelrivioDeviceImpl
import app.address.DeviceListener
import app.coroutine.bridge.Task
import ble.exception.BaseException
import com.belrivio.core.android.SdkHost
import com.belrivio.core.shared.device.BELRIVIODevice
import com.belrivio.core.shared.layout.button.ButtonClickedEvent
import com.belrivio.core.shared.layout.canvas.Size
import com.belrivio.core.shared.layout.canvas.ViewSize
import com.belrivio.core.shared.layout.canvas.percent
import com.belrivio.core.shared.layout.canvas.pixels
import com.belrivio.core.shared.layout.canvas.points
import com.belrivio.core.shared.layout.element.Button
import com.belrivio.core.shared.layout.text.CharSpacing
import com.belrivio.core.shared.layout.text.LiberationMonoFont
import com.belrivio.core.shared.layout.text.WrapMode
import com.belrivio.core.shared.platform.Platform
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

/** setLayout, setScreenInfoAsync and on-screen buttons against the scanner stand-in. */
@RunWith(RobolectricTestRunner::class)
class LayoutOnScannerTest {
    /**
     * Set by connect; unknownTagFailsWithParserError never calls it and so never touches these
     * fields.
     */
    private lateinit var scanner: ScannerStandIn
    private lateinit var device: BelrivioDeviceImpl
    /**
     * Filled from the SDK's callback; a null button is kept as null, which is why the button test
     * reads single()?.name.
     */
    private val pressed = mutableListOf<Button?>()

    // The manager holds its listeners weakly, so the test keeps this one.
    private val listener = object : DeviceListener {
        override fun onButtonPressed(device: BELRIVIODevice, button: Button?, event: ButtonClickedEvent) {
            pressed += button
        }
    }

    private fun layout(vararg elements: String) =
        "<BelrivioLayout version=\"1.0\"><device width=\"1.54\" height=\"1.54\" pxx=\"200\" pxy=\"200\">" +
            "<screen default=\"true\"><staticElements>${elements.joinToString("")}</staticElements></screen>" +
            "</device></BelrivioLayout>"

    /**
     * With the default 1.4 the layout goes out as SetMultipleElements;
     * legacyProtocolGetsSetElement passes 0.9 to get SetElement instead.
     */
    private fun connect(protocol: String = "1.4") {
        val manager = SdkHost.start()
        manager.addListener(listener)
        scanner = ScannerStandIn("C0:FF:EE:00:00:61")
        scanner.versions = ScannerStandIn.Versions(protocol = protocol)
        device = SdkHost.connect(manager, scanner) as BelrivioDeviceImpl
    }

    /**
     * The task can finish only while the main looper runs, so it is polled through waitUntil,
     * which fails after its 15 s default.
     */
    private fun <T> await(task: Task<T>): T {
        ScannerHost.waitUntil { task.isDone }
        return task.getOrThrow()
    }

    private fun sent(action: String) = synchronized(scanner.requests) { scanner.requests.filter { it.action == action }.map { it.payload } }

    /** One element as the scanner keeps it: id, type code and its text (or icon code). */
    private data class Shown(val screen: Int, val id: Int, val type: Int, val content: String)

    /**
     * A SetMultipleElements payload: the byte count (3 hex digits), then per element screen, id,
     * type, x, y, width and height (2 hex digits each) and the value, whose form depends on the type.
     */
    private fun elements(payload: String): List<Shown> {
        /**
         * Starts after the 3-digit byte count, which is skipped and never checked against the
         * payload length.
         */
        var i = 3
        /**
         * Returns the next n characters and moves i past them.
         */
        fun take(n: Int) = payload.substring(i, i + n).also { i += n }
        val shown = mutableListOf<Shown>()
        while (i < payload.length) {
            val (screen, id, type) = List(3) { take(2).toInt(16) }
            // Skips x, y, width and height, 2 hex digits each.
            take(8)
            val content = when (type) {
                // The 2-digit length says how many text characters follow; for example "05" reads
                // "FIRST".
                6 -> { take(7); take(take(2).toInt(16)) } // color, font, size, spacing, length, text
                // An icon code, turned from hex to decimal text; for example "0A" gives "10".
                1 -> take(2).toInt(16).toString()
                7 -> { take(7); "" } // radii, stroke, border and fill
                else -> ""
            }
            shown += Shown(screen, id, type, content)
        }
        return shown
    }

    /** What screen 2 shows after all SetMultipleElements so far: the latest element per id. */
    private fun screen(): List<Pair<Int, String>> =
        sent("SetMultipleElements").flatMap { elements(it) }.filter { it.screen == 2 }
            .associateBy { it.id }.toSortedMap().values.map { it.type to it.content }

    @Test
    fun layoutArrivesAsElements() {
        connect()
        // Sent before the layout so that the status bar's percentage text shows "85 %", as the
        // assertion expects.
        scanner.battery(85)
        await(device.setLayout(layout(
            "<StatusBar/>", "<cell name=\"first\" y=\"40\">FIRST</cell>", "<cell name=\"second\" y=\"80\">SECOND</cell>",
            "<icon name=\"success_tick\" y=\"120\"/>"
        )))

        // battery, its percentage, the charging and connected icons, the bar's empty text, the two
        // cells and the tick, in layout order
        ScannerHost.waitUntil { screen().size == 8 }
        assertEquals(
            listOf(4 to "", 6 to "85 %", 1 to "0", 1 to "4", 6 to "", 6 to "FIRST", 6 to "SECOND", 1 to "1"),
            screen()
        )
        // At protocol 1.4 the screen is activated and no element is sent singly.
        assertTrue(scanner.hasRequest("SetScreenActive"))
        assertFalse(scanner.hasRequest("SetElement"))
    }

    @Test
    fun screenInfoSendsOnlyTheChangedElement() {
        connect()
        await(device.setLayout(layout("<cell name=\"first\" y=\"40\">FIRST</cell>", "<cell name=\"second\" y=\"80\">SECOND</cell>")))
        ScannerHost.waitUntil { screen().size == 2 }
        // Only payloads from after this count are decoded below, so the initial layout does not
        // count.
        val before = sent("SetMultipleElements").size

        await(device.setScreenInfoAsync(mapOf("second" to "CHANGED"), true))

        ScannerHost.waitUntil { sent("SetMultipleElements").size > before }
        val update = sent("SetMultipleElements").drop(before).flatMap { elements(it) }
        // Only the second cell, id 1 on screen 2, is resent, now with the new text; the first cell
        // is not repeated.
        assertEquals(listOf(Shown(2, 1, 6, "CHANGED")), update)
    }

    @Test
    fun legacyProtocolGetsSetElement() {
        connect(protocol = "0.9")
        await(device.setLayout(layout("<cell name=\"first\" y=\"40\">FIRST</cell>")))

        // Waits on the payload text itself because SetElement payloads are not decoded by
        // elements.
        ScannerHost.waitUntil { sent("SetElement").any { it.contains("FIRST") } }
        assertFalse(scanner.hasRequest("SetMultipleElements"))
    }

    @Test
    fun buttonTouchReachesOnButtonPressed() {
        connect()
        await(device.setLayout(layout("<button name=\"ok\" y=\"100\" height=\"50\">OK</button>")))
        ScannerHost.waitUntil { screen().isNotEmpty() }

        // y 120 lies between the button's y of 100 and its bottom at 100 + 50 = 150.
        scanner.touch(100, 120)

        ScannerHost.waitUntil { pressed.isNotEmpty() }
        assertEquals("ok", pressed.single()?.name)
    }

    @Test
    fun scanResultShowsTheScanThenRestoresItsValue() {
        connect()
        await(device.setLayout(layout("<scanResult name=\"scan\" y=\"40\" timeToShowBarcode=\"1\">WAITING</scanResult>")))
        ScannerHost.waitUntil { screen() == listOf(6 to "WAITING") }

        scanner.scan("ABC123")

        // The scanned data replaces the cell's text first; the next wait then needs it to return
        // to WAITING, all within waitUntil's limit.
        ScannerHost.waitUntil { screen() == listOf(6 to "ABC123") }
        ScannerHost.waitUntil { screen() == listOf(6 to "WAITING") }
    }

    @Test
    fun sizesKeepFractionsAndAutoPaddingAddsNothing() {
        // The unit is read regardless of case and the fraction is kept rather than rounded.
        assertEquals(points(1.5), Size.parse("1.5PT"))

        connect()
        await(device.setLayout(layout("<cell name=\"first\" y=\"40\" padding=\"2\" paddingTop=\"auto\">FIRST</cell>")))
        // An auto top padding next to padding 2 still lets the cell's text reach the screen
        // unchanged.
        ScannerHost.waitUntil { screen() == listOf(6 to "FIRST") }
    }

    @Test
    fun textFitsEveryLineAndJustifiesSingleWords() {
        connect()
        val font = LiberationMonoFont()
        val spacing = pixels(1)

        // The later, wider line limits the font size as much as the first one.
        val size = font.fitFontSize("A\nWIDE WIDE", ViewSize(pixels(100), Size.AUTO), spacing, percent(110), WrapMode.NO_WRAP, null, device)
        // Only the wider second line is measured: at the fitted size it must not exceed the 100 px
        // width.
        assertTrue(font.measureText("WIDE WIDE", size, spacing, device).width <= 100.0)

        // A single word fills the line with 5 px between its 4 characters; a single character
        // keeps the given spacing.
        val glyphs = font.measureText("WIDE", points(17), pixels(0), device).width
        // The 15 extra px are spread over the 3 gaps between 4 characters: 15 / 3 = 5 px each.
        assertEquals(pixels(5), (font.justifyLine("WIDE", points(17), spacing, glyphs + 15, device) as CharSpacing).charSpacing)
        // One character has no gap to widen, so the 100 px target changes nothing.
        assertEquals(spacing, (font.justifyLine("A", points(17), spacing, 100.0, device) as CharSpacing).charSpacing)
    }

    @Test
    fun unknownTagFailsWithParserError() {
        val error = assertThrows(BaseException::class.java) {
            // Goes straight to the inflater; no scanner connection is needed to parse.
            Platform.layoutInflater.getLayout(layout("<unknown/>"))
        }
        assertTrue(error.message!!.contains("Could not find View unknown"))
    }
}
