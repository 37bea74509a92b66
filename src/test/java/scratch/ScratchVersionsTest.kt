package scratch

import com.belrivio.core.android.SdkHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class ScratchVersionsTest {
    @Test fun versions() {
        val manager = SdkHost.start()
        val scanner = ScannerStandIn("C0:FF:EE:00:00:04")
        val device = SdkHost.connect(manager, scanner)
        val n = scanner.requests.size
        val t = device.connectionManager.requestVersions()
        try { ScannerHost.waitUntil(8000) { t.isDone } } catch (e: AssertionError) { println("SCRATCH not done; new requests=" + scanner.requests.drop(n) + " sent=" + scanner.sent.takeLast(5)) ; return }
        println("SCRATCH done " + kotlinx.coroutines.runBlocking { runCatching { t.await().versionList.map { it.versionString } } })
    }
}
