/*
 * End-to-end test of the software upgrade screen with a connected scanner. It builds an update
 * bundle in memory as nested zips: the outer zip holds a release info.json and two package zips,
 * and each package zip holds its own info.json and a four-byte file. The test waits for the
 * connected status, answers the screen's ACTION_GET_CONTENT pick with a file URI to the bundle,
 * and checks the listed packages and the ready status. It then taps install and records every
 * status text until the success message appears.
 */
package com.belrivio.core.android.firmwareupgrade

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.address.DeviceImpl
import com.belrivio.core.android.R
import com.belrivio.core.android.SdkHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class SoftwareUpgradeActivityTest {

    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the stream, which writes the zip's central directory, so toByteArray below
        // returns a complete archive.
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
        }
        return out.toByteArray()
    }

    /**
     * Each package describes one ScriptBLE file. Its size of 4 matches the four bytes written
     * under the same file name.
     */
    private fun pkg(name: String, file: String) = zip(
        "info.json" to """{"packages":[{"name":"$name","type":"ScriptBLE","file":"$file","size":4,"version":"2.0.0-200"}]}""".toByteArray(),
        file to byteArrayOf(1, 2, 3, 4),
    )

    @Test
    fun loadsThePickedFileListsItsPackagesAndInstallsIt() {
        val manager = SdkHost.start()
        val scanner = ScannerStandIn("C0:FF:EE:00:00:05")
        // The cast to DeviceImpl gives access to updateManager for the final check.
        val device = SdkHost.connect(manager, scanner) as DeviceImpl
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Written to the app's files directory, so Uri.fromFile gives the screen a file URI it can
        // open.
        val release = File(app.filesDir, "release.nimmstaupdate")
        release.writeBytes(zip(
            "info.json" to """{"release":{"name":"Scripts","version":"2.0.0"}}""".toByteArray(),
            "a.nimmstaupdate" to pkg("Script A", "a.uwc"),
            "b.nimmstaupdate" to pkg("Script B", "b.uwc"),
        ))
        val activity = Robolectric.buildActivity(SoftwareUpgradeActivity::class.java).setup().get()
        val status = activity.findViewById<TextView>(R.id.progress_info)
        // The file is picked only after the screen reports it is connected to the scanner.
        ScannerHost.waitUntil { status.text.toString() == activity.getString(R.string.status_connected) }

        activity.findViewById<Button>(R.id.button_select_file).performClick()
        // Takes the pick request the button started, which is then answered with RESULT_OK and the
        // bundle's URI as data.
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(release)))

        val packages = activity.findViewById<RecyclerView>(R.id.softwarePackagesView)
        ScannerHost.waitUntil { packages.adapter!!.itemCount == 2 }
        // Names are expected in the order their packages sit in the outer zip.
        assertEquals(listOf("Script A", "Script B"), (packages.adapter as UpdateListAdapter).updates.map { it.name })
        assertEquals(activity.getString(R.string.ready_to_install), status.text.toString())

        val shown = mutableListOf<String>()
        // Every text change is recorded, so short-lived progress strings are still caught after
        // the screen has overwritten them.
        status.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) { shown += s.toString() }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })
        activity.findViewById<Button>(R.id.button_install).performClick()
        // The install is given up to 90_000 to show the success string.
        ScannerHost.waitUntil(90_000) { activity.getString(R.string.update_successful) in shown }
        // At least one progress text must have the form "ScriptBLE: <n>%".
        assertTrue(shown.toString(), shown.any { it.startsWith("ScriptBLE: ") && it.endsWith("%") })
        assertTrue(device.updateManager.result!!.job!!.isDone)
        // The scanner must have received at least one request whose action starts with "Load".
        assertTrue(scanner.requests.toString(), scanner.requests.any { it.action.startsWith("Load") })
    }
}
