package app.firmware

import app.address.Device
import app.address.DeviceImpl
import app.address.DeviceListener
import app.coroutine.bridge.Task
import app.firmware.protocol.ProtocolException
import com.belrivio.core.android.SdkHost
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateGroup
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.UpdateType
import com.belrivio.core.shared.util.Version
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import reader.HexReader
import sdk.storage.vfs.file.local.LocalFiles
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class SoftwareUpdateTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var scanner: ScannerStandIn
    private lateinit var device: DeviceImpl
    private val progress = CopyOnWriteArrayList<SoftwareUpdateProgress>()

    // The manager holds listeners weakly, so the test keeps this one.
    private val listener = object : DeviceListener {
        override fun onUpdateProgress(device: Device, progress: SoftwareUpdateProgress) {
            // Stores a copy of each report, so the list keeps the values as they were when
            // reported.
            this@SoftwareUpdateTest.progress += progress.copy()
        }
    }

    @Before
    fun connect() {
        val manager = SdkHost.start()
        manager.addListener(listener)
        // firmware 1.4.0-135 and protocol 1.4 (multi update) are the stand-in's defaults
        scanner = ScannerStandIn("C0:FF:EE:00:00:01")
        device = SdkHost.connect(manager, scanner) as DeviceImpl
    }

    /**
     * ScannerHost.waitUntil polls for up to 60 s until the task is done; await then returns at
     * once with the value or rethrows the failure.
     */
    private fun <T> Task<T>.get(): T {
        ScannerHost.waitUntil(60_000) { isDone }
        return runBlocking { await() }
    }

    private fun load(name: String, bytes: ByteArray): SoftwareFileContext {
        val file = File(folder.root, name).apply { writeBytes(bytes) }
        return device.updateManager.createSoftwareSendFactory(LocalFiles.fromPath(file.absolutePath)).get()
    }

    /**
     * ISO-8859-1 turns each stored byte into exactly one character, so the image can be compared
     * as text with the expected hex string.
     */
    private fun image(type: UpdateType) = String(scanner.software(type.name), Charsets.ISO_8859_1)

    @Test
    fun firmwareHexArrivesWholeWithProgressUpToComplete() {
        // a FirmwareMCU image needs more than 1000 records and 4000 bytes
        val (text, data) = hex(0x0800C000, 1001, 4)
        val context = load("firmware.hex", text.toByteArray())
        val info = context.getUpdateInfo().get()
        assertTrue(info.isSuccessful)
        assertEquals(UpdateType.FirmwareMCU, info.type)

        context.sendToDeviceAsync(null).get()

        assertEquals(data, image(UpdateType.FirmwareMCU))
        ScannerHost.waitUntil { progress.lastOrNull()?.isComplete == true }
        // Only reports made while sending count; comparing them with their sorted copy checks that
        // the percentages never go down.
        val sent = progress.filter { it.isSending }.map { it.progressPercent }
        assertEquals(100, sent.last())
        assertEquals(sent.sorted(), sent)
        assertTrue(scanner.hasRequest("SetUpdateMode"))
    }

    @Test
    fun updatePackageReportsItsVersion() {
        val (text, _) = hex(0x0800C000, 4)
        val info = load("fw.nimmstaupdate", updatePackage("Firmware", "FirmwareMCU", "fw.hex", text.toByteArray(), "1.5.0-200"))
            .getUpdateInfo().get()
        assertTrue(info.isSuccessful)
        assertEquals(Version("1.5.0-200"), info.installVersion)
        assertEquals(UpdateType.FirmwareMCU, info.type)
        // newer than the scanner's 1.4.0-135
        assertTrue(info.isEnabled)
    }

    @Test
    fun packageWhoseRequirementTheScannerFailsGivesAnErrorComponent() {
        val (text, _) = hex(0x0800C000, 4)
        // The scanner's firmware 1.4.0-135 is below the required 2.0.0, so the package yields an
        // error whose single issue names the package and the requirement.
        val requirement = """{"firmwareVersion":{">=":"2.0.0"}}"""
        val info = load("fw.nimmstaupdate", updatePackage("Firmware", "FirmwareMCU", "fw.hex", text.toByteArray(), "2.1.0", requirement))
            .getUpdateInfo().get()
        assertFalse(info.isSuccessful)
        val issues = (info.error as ProtocolException).issues.orEmpty()
        assertEquals(listOf("Firmware, version needed: >= 2.0.0"), issues.map { it.toString() })
    }

    @Test
    fun releaseZipWithTwoPackagesSendsBoth() {
        val (text, data) = hex(0x0800C000, 4)
        val script = byteArrayOf(0x01, 0x7F, -1, 0x20)
        val release = zip(
            "info.json" to """{"release":{"name":"Bundle","version":"2.0"}}""".toByteArray(),
            "a.nimmstaupdate" to updatePackage("Firmware", "FirmwareMCU", "fw.hex", text.toByteArray(), "1.5.0-200"),
            "b.nimmstaupdate" to updatePackage("Script", "ScriptBLE", "script.uwc", script, "1.1"),
        )
        // The release zip sits inside another zip, so the context unpacks two levels: bundle.zip,
        // then release.nimmstaupdate, then its two packages.
        val context = load("bundle.zip", zip("release.nimmstaupdate" to release))
        val group = context.getUpdateInfo().get() as SoftwareUpdateGroup
        assertEquals(listOf("Firmware", "Script"), group.children.map { it.name })

        context.sendToDeviceAsync(group.children).get()

        assertEquals(data, image(UpdateType.FirmwareMCU))
        assertEquals("017FFF20", image(UpdateType.ScriptBLE))
        // reading the packages reports progress before sending
        assertTrue(progress.any { !it.isSending && it.progressPercent in 1..10 })
    }

    @Test
    fun hexReaderReadTwiceReturns() = runBlocking {
        val reader = HexReader(hex(0x0800C000, 4).first, null) {}
        // Both reads run under one 10 s limit, so a second read that never returns fails the test
        // instead of hanging it.
        withTimeout(10_000) { reader.read(); reader.read() }
        assertEquals(4, reader.progress)
    }

    @Test
    fun hexOfNoKnownTypeIsRefusedWithItsMessage() {
        // Same layout as the firmware images but based at 0x08100000 instead of 0x0800C000; its
        // update info must fail with the message below.
        val (text, _) = hex(0x08100000, 64)
        val task = load("other.hex", text.toByteArray()).getUpdateInfo()
        val error = runCatching { task.get() }.exceptionOrNull()
        assertTrue(error is ProtocolException)
        assertEquals("Could not determine type of hex file.", error!!.message)
    }

    private companion object {
        /**
         * Builds one Intel HEX line: data length, 16-bit address high byte then low byte, record
         * type, data and checksum, as uppercase hex after a colon. Only the low 16 bits of address
         * are written, and the length byte is right only for fewer than 256 data bytes.
         */
        fun record(type: Int, address: Int, data: ByteArray): String {
            val bytes = byteArrayOf(data.size.toByte(), (address shr 8).toByte(), address.toByte(), type.toByte()) + data
            // The negated byte sum keeps its low 8 bits in toByte, so all bytes plus the checksum
            // add up to 0 modulo 256; for the end record 00 00 00 01 the sum 1 gives -1, written
            // FF.
            val checksum = -bytes.sumOf { it.toInt() and 0xFF }
            return ":" + (bytes + checksum.toByte()).joinToString("") { "%02X".format(it) } + "\n"
        }

        /** Intel HEX text of [records] records of [size] bytes from [base], and the image as hex text. */
        fun hex(base: Long, records: Int, size: Int = 16): Pair<String, String> {
            // Record r holds bytes r*7, r*7+1 and so on, so with size 4 record 0 is 00 01 02 03
            // and record 1 is 07 08 09 0A.
            val data = List(records) { r -> ByteArray(size) { (r * 7 + it).toByte() } }
            // A type 4 record gives the upper 16 bits of base (0x0800 for 0x0800C000); data
            // records start at its low 16 bits (0xC000) and step by size, and :00000001FF ends the
            // file.
            val text = record(4, 0, byteArrayOf((base shr 24).toByte(), (base shr 16).toByte())) +
                data.mapIndexed { r, bytes -> record(0, (base and 0xFFFF).toInt() + size * r, bytes) }.joinToString("") +
                ":00000001FF\n"
            return text to data.joinToString("") { bytes -> bytes.joinToString("") { "%02X".format(it) } }
        }

        /**
         * use closes the ZipOutputStream, which writes the end of the archive, before toByteArray
         * reads the buffer.
         */
        fun zip(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { zip ->
                entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            }
        }.toByteArray()

        fun updatePackage(name: String, type: String, file: String, payload: ByteArray, version: String, requirements: String? = null): ByteArray {
            // The requirements JSON is spliced in unquoted as an extra field; when it is null the
            // field is left out.
            val extra = requirements?.let { ""","requirements":$it""" }.orEmpty()
            val info = """{"packages":[{"name":"$name","type":"$type","file":"$file","size":${payload.size},"version":"$version"$extra}]}"""
            return zip("info.json" to info.toByteArray(), file to payload)
        }
    }
}
