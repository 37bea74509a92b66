/*
 * Tests the About screen and the licence screen against the service that SdkHost starts.
 * aboutWithFilePermissions starts the service, grants storage read and write, and returns a
 * controller that has not been started, so each test chooses how far to drive the lifecycle.
 * export taps the export button and treats a GONE spinner as the end of the attempt, whether it
 * succeeded or failed. The tests cover the version list with a connected scanner, a successful
 * export, an export tapped before the service is bound, an export whose target path is blocked,
 * and the licence text.
 */
package com.belrivio.core.android.about

import android.Manifest
import android.os.Build
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.belrivio.core.android.R
import com.belrivio.core.android.SdkHost
import com.belrivio.core.android.framework.ConnectionManagerServiceConnection
import com.belrivio.core.shared.platform.ComponentRegistry.ComponentInfo
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class AboutActivityTest {
    /** The About screen with the SDK's service running and file permissions granted. */
    private fun aboutWithFilePermissions(): ActivityController<AboutActivity> {
        SdkHost.start()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The controller is returned without any lifecycle calls, so the caller decides between
        // create() and setup().
        return Robolectric.buildActivity(AboutActivity::class.java)
    }

    /** Taps export and waits until the screen hides its spinner. */
    private fun export(activity: AboutActivity) {
        activity.findViewById<Button>(R.id.export_logs_button).performClick()
        // The same signal ends both the success and failure cases, so later assertions check the
        // dialog and button state to tell them apart.
        ScannerHost.waitUntil { activity.findViewById<ProgressBar>(R.id.spinner).visibility == View.GONE }
    }

    @Test
    fun listsTheLibraryAndTheScannerVersions() {
        val manager = SdkHost.start()
        val scanner = ScannerStandIn("C0:FF:EE:00:00:04")
        val device = SdkHost.connect(manager, scanner)
        assertTrue(device.isConnected)
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.aboutListView)

        // items is a lambda so each call re-reads the adapter, which fills in while the screen
        // loads versions.
        val items = { (0 until list.adapter.count).map { list.adapter.getItem(it) as ComponentInfo } }
        // The scanner's firmware version appears only after the screen has read the connected
        // device, so waiting for it ensures the list is complete.
        ScannerHost.waitUntil { items().any { it.versionString == scanner.versions.firmware } }
        // The list of names is the failure message, which shows what the list held when the
        // library entry is missing.
        assertTrue(items().map { it.name }.toString(), items().any { it.name == "BELRIVIO Core Library Shared" })
    }

    @Test
    fun exportWritesTheLogFile() {
        val activity = aboutWithFilePermissions().setup().get()

        export(activity)

        // A dialog showing after export is taken as the share offer for the written file.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing == true)
        // single fails unless the cache holds exactly one .txt file.
        val file = activity.externalCacheDir!!.listFiles()!!.single { it.name.endsWith(".txt") }
        val text = file.readText()
        // No scanner is connected in this test, so the report is expected to say so.
        assertTrue(text, "BELRIVIO Core Library Shared" in text && "No scanner connected" in text)
        // logcat's dump follows the report's last header
        assertTrue(text, "beginning of main" in text.substringAfter("Logcat Log"))
    }

    @Test
    fun exportTappedBeforeTheServiceIsBoundStillFinishes() {
        // Only create() runs, so the activity has not been started, and the assertion below
        // confirms the service is not yet bound.
        val activity = aboutWithFilePermissions().create().get()
        // The private field "binder" is read by reflection to check the binding state.
        assertFalse(ReflectionHelpers.getField<ConnectionManagerServiceConnection>(activity, "binder").isServiceBound)

        export(activity)

        // The button being enabled again shows the export finished even without the service.
        assertTrue(activity.findViewById<Button>(R.id.export_logs_button).isEnabled)
    }

    @Test
    fun failedExportOffersNoShareDialog() {
        val activity = aboutWithFilePermissions().setup().get()
        // a folder where the export file goes makes writing it fail
        val name = "${Build.VERSION.SDK_INT}-${Build.VERSION.RELEASE}-${Build.BRAND}-${Build.MANUFACTURER}-${Build.MODEL}.txt"
        // mkdirs returns true only if it created the directory, so this proves the path is blocked
        // before the export runs.
        assertTrue(File(activity.externalCacheDir, name).mkdirs())

        export(activity)

        // After a failed write, no dialog may be showing.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing == true)
        assertTrue(activity.findViewById<Button>(R.id.export_logs_button).isEnabled)
    }

    @Test
    fun licenceScreenShowsTheText() {
        val activity = Robolectric.buildActivity(LicenseActivity::class.java).setup().get()
        val text = activity.findViewById<TextView>(R.id.license_text).text.toString()
        // Checks that the licence text contains both of these names.
        assertTrue(text, "Apache License 2.0" in text && "ZXing" in text)
    }
}
