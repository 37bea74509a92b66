/*
 * The start: stands in for Android starting the SDK in an app's process. Robolectric is the host here. It binds the
 * connection-manager service the way an app does, with two scanner stand-ins present, opens the connection screen
 * through the SDK (displayConnectionActivity) or the activity named on the command line (like `am start`), lets the
 * main looper run, prints the texts the screen shows and writes a PNG of it to target/start-<Activity>.png.
 *
 *   mvn -B -q test-compile exec:exec@start [-Dstart="Activity ..."]
 */
package stubs.host

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import com.belrivio.core.android.framework.ConnectionManagerServiceConnection
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

private val screens = mapOf(
    "DeviceConnectActivity" to "com.belrivio.core.android.device.DeviceConnectActivity",
    "DeviceListActivity" to "com.belrivio.core.android.device.DeviceListActivity",
    "AboutActivity" to "com.belrivio.core.android.about.AboutActivity",
    "LicenseActivity" to "com.belrivio.core.android.about.LicenseActivity",
    "SoftwareUpgradeActivity" to "com.belrivio.core.android.firmwareupgrade.SoftwareUpgradeActivity",
)

fun main(args: Array<String>) {
    var ok = true
    for (name in args.flatMap { it.split(' ', ',') }.filter { it.isNotBlank() }.ifEmpty { listOf("DeviceConnectActivity") }) {
        System.setProperty("start.activity", screens[name] ?: name)
        val result = JUnitCore().run(org.junit.runner.Request.method(StartHost::class.java, "start"))
        result.failures.forEach { println("$name failed: ${it.trace}") }
        ok = ok && result.wasSuccessful()
    }
    System.exit(if (ok) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartHost {
    @Test
    fun start() {
        val name = System.getProperty("start.activity")
        val app = RuntimeEnvironment.getApplication()
        ScannerHost.prepare()
        ScannerStandIn("C0:FF:EE:00:00:01", rssi = -48)
        ScannerStandIn("C0:FF:EE:00:00:02", rssi = -71)
        // Android creates the service on bindService and hands its binder to the app's connection.
        val controller = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java).create()
        val service = controller.get()
        val intent = Intent(app, BELRIVIOConnectionManagerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName(app, BELRIVIOConnectionManagerService::class.java), service.onBind(intent))
        val connection = ConnectionManagerServiceConnection.bind(app)
        idle(500)
        val start = if (name.endsWith(".DeviceConnectActivity")) {
            connection.displayConnectionActivity()
            ScannerHost.waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            shadowOf(app).nextStartedActivity
        } else Intent(app, Class.forName(name))
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(start.component!!.className) as Class<Activity>, start).setup().get()
        idle(2000)
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println(it) }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/start-${activity.javaClass.simpleName}.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to $png")
        connection.disconnect()
        controller.destroy()
    }

    private fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
