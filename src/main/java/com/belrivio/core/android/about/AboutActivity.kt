/*
 * Shows an about screen that lists the platform's registered components and, once the connection
 * manager service reports a connection, the versions that connection returns. It also exports the
 * log file and opens the license screen. onCreate fills one list from
 * Platform.initializer.components, gives it to an AboutAdapter and binds the service. The bind
 * callback later appends the reported versions to that same list and hands it back to the adapter.
 * The bound connection is kept in a field: exportLogs reads its connection manager, and onDestroy
 * disconnects it. exportLogs chains a permission request, the log export and a result dialog or
 * toast, and every exit path restores the button and spinner.
 */
package com.belrivio.core.android.about

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.Toast
import com.belrivio.core.android.framework.ConnectionManagerServiceConnection
import com.belrivio.core.shared.platform.ComponentRegistry.ComponentInfo
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import app.error.handling.userMessage
import app.permission.PermissionActivity
import app.util.ActivityViewKt.setupActionBar
import com.belrivio.core.android.R
import java.util.LinkedList

class AboutActivity : PermissionActivity() {

    private lateinit var listView: ListView
    private lateinit var listAdapter: AboutAdapter
    /**
     * Set once in onCreate from the bind call; stays null before that. The version callback reads
     * its connection state, exportLogs passes its connection manager to the log export, and
     * onDestroy disconnects it.
     */
    private var binder: ConnectionManagerServiceConnection? = null

    /**
     * Click handler for the export logs button.
     * Requests the storage permissions, exports the log file and then offers
     * to share it or shows where it is stored in the application's cache folder.
     */
    @Suppress("UNUSED_PARAMETER")
    fun exportLogs(v: View) {
        // disable button and show progress circle
        findViewById<Button>(R.id.export_logs_button).isEnabled = false
        // The button stays disabled until one of four outcomes re-enables it: export done, export
        // failed, permission refused, or the permission request failing. Each of those outcomes
        // also hides the spinner again.
        findViewById<ProgressBar>(R.id.spinner).visibility = View.VISIBLE

        // request the necessary permissions and execute the export in the success case
        requestPermissionsAsync(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), getString(R.string.file_permission_request_on_download)
        )
            .onSuccess { granted ->
                // check if all permissions were granted
                if (granted) {
                    // Before the service connection started in onCreate is bound, the export runs
                    // without a connection manager and reports no scanner connected.
                    PlatformLogger
                        .createEventSink(binder?.connectionManager)
                        .onComplete { task ->
                            runOnUiThread {
                                // enable button and hide progress circle
                                findViewById<Button>(R.id.export_logs_button).isEnabled =
                                    true
                                // The button and spinner are reset before the result is checked,
                                // so they come back whether or not a dialog follows.
                                findViewById<ProgressBar>(R.id.spinner).visibility =
                                    View.GONE
                                // open a dialog once the export has completed
                                if (!isDestroyed && runCatching { task.getOrThrow() }.isSuccess) {
                                    // Only reached for a written file while the activity is still
                                    // alive; a failed export is reported by onError below. The export
                                    // can finish after the user has left this screen, and a dialog
                                    // needs a live window to attach to.
                                    AlertDialog.Builder(this@AboutActivity).also { builder ->
                                        builder.setTitle(getString(R.string.export_logs_dialog_title))
                                        // Share sends the exported file through a system chooser.
                                        builder.setPositiveButton("Share") { di, _ ->
                                            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                                                type = "text/plain"
                                                // The read-grant flag on the intent lets the
                                                // receiving app open the stream URI attached below.
                                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                                // The shared stream is the URI parsed from the
                                                // export result, which succeeded to get here.
                                                putExtra(
                                                    Intent.EXTRA_STREAM,
                                                    Uri.parse(task.getOrThrow()?.absolutePath)
                                                )
                                            }
                                            val chooser = Intent.createChooser(
                                                shareIntent,
                                                getString(R.string.share)
                                            )
                                            // Lists the activities that match the chooser intent
                                            // under MATCH_DEFAULT_ONLY. Each listed package is
                                            // then granted read and write access to the file URI
                                            // before the chooser starts.
                                            val resInfoList: List<ResolveInfo> =
                                                packageManager.queryIntentActivities(
                                                    chooser,
                                                    PackageManager.MATCH_DEFAULT_ONLY
                                                )
                                            resInfoList.forEach {
                                                grantUriPermission(
                                                    it.activityInfo.packageName,
                                                    Uri.parse(task.getOrThrow()?.absolutePath),
                                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                                )
                                            }
                                            // The chooser is started before the dialog is
                                            // cancelled, so the dialog is closed once the share
                                            // sheet is handed off.
                                            startActivity(chooser)
                                            di.cancel()
                                        }
                                        // This button does not copy anything. It opens a second
                                        // dialog that shows where the file lies: the app's cache
                                        // folder under Android/Data, with the folder name taken
                                        // from applicationContext.packageName.
                                        builder.setNegativeButton(
                                            getString(
                                                R.string.copy_to_sdcard
                                            )
                                        ) { _, _ ->
                                            AlertDialog.Builder(this@AboutActivity)
                                                .also { nestedBuilder ->
                                                    nestedBuilder.setTitle(
                                                        getString(
                                                            R.string.message
                                                        )
                                                    )
                                                    nestedBuilder.setMessage("Internal Storage -> Android -> Data -> ${applicationContext.packageName} -> cache")
                                                    // The nested dialog has only a cancel button and
                                                    // simply closes.
                                                    nestedBuilder.setNegativeButton(
                                                        getString(R.string.cancel)
                                                    ) { di, _ -> di.cancel() }
                                                    nestedBuilder.create()
                                                    nestedBuilder.show()
                                                }
                                        }
                                        // The neutral button closes the dialog and leaves the
                                        // exported file in place.
                                        builder.setNeutralButton(
                                            getString(R.string.cancel)
                                        ) { di, _ -> di.cancel() }
                                        builder.create()
                                        builder.show()
                                    }
                                }
                            }
                        }
                        .onError {
                            // enable button and hide progress circle
                            runOnUiThread {
                                findViewById<Button>(R.id.export_logs_button).isEnabled =
                                    true
                                // The failure is logged with its throwable under the
                                // "AboutActivity" tag. The toast text is fixed, so the error
                                // details appear only in the log.
                                PlatformLogger.error(
                                    "AboutActivity",
                                    "Exporting Logfile failed",
                                    it
                                )
                                findViewById<ProgressBar>(R.id.spinner).visibility =
                                    View.GONE
                                Toast.makeText(
                                    this@AboutActivity,
                                    "Error on exporting Log",
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                } else {
                    // enable button and hide progress circle
                    runOnUiThread {
                        // Permissions were refused. The permission rationale string is reused as
                        // the toast text.
                        findViewById<Button>(R.id.export_logs_button).isEnabled =
                            true
                        findViewById<ProgressBar>(R.id.spinner).visibility =
                            View.GONE
                        // alert that the needed permissions were not granted
                        Toast.makeText(
                            this@AboutActivity,
                            R.string.file_permission_request_on_download,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
            .onError {
                // enable button and hide progress circle
                runOnUiThread {
                    // The permission request itself failed rather than being refused. The toast
                    // text comes from userMessage() on the error.
                    findViewById<Button>(R.id.export_logs_button).isEnabled =
                        true
                    findViewById<ProgressBar>(R.id.spinner).visibility =
                        View.GONE

                    // alert that an error has occurred
                    Toast.makeText(this@AboutActivity, it.userMessage(), Toast.LENGTH_LONG).show()
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        title = getString(R.string.about)
        setupActionBar(this)
        // This list object is captured by the version callback below. The screen first shows only
        // the components, then the components followed by whatever versions the device reports.
        val data = LinkedList<ComponentInfo>()
        data.addAll(Platform.initializer.components)
        listAdapter = AboutAdapter(applicationContext, data)
        listView = findViewById(R.id.aboutListView)
        listView.adapter = listAdapter
        listView.isEnabled = true
        // The result callback reads the connection through the binder field, not through a
        // parameter.
        binder = ConnectionManagerServiceConnection.bind(this)
            .onResult { connectTask ->
                try {
                    // getOrThrow rethrows a failed bind, so the outer catch shows its message and
                    // records it through analytics.
                    connectTask.getOrThrow()
                    // A bind that succeeds without a connection (isConnected false or null) does
                    // nothing more, and the list keeps only the component entries.
                    if (binder?.isConnected == true) {
                        val device = binder?.connectionInfo

                        device?.connectionManager?.requestVersions()?.onComplete { task ->
                            try {
                                val versions = task.getOrThrow()
                                runOnUiThread {
                                    // Both steps run on the UI thread because the adapter's data
                                    // and the ListView may only change there. updateInfos replaces
                                    // the adapter's copy with the whole list, components plus the
                                    // appended versions.
                                    data.addAll(versions.versionList)
                                    listAdapter.updateInfos(data)
                                }
                            } catch (t: Throwable) {
                                runOnUiThread {
                                    // A failed version request is shown as a toast and recorded
                                    // through analytics. Only the toast is moved to the UI thread.
                                    Toast.makeText(
                                        this@AboutActivity,
                                        t.message,
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                                Platform.analytics.recordException(t)
                            }
                        }
                    }
                } catch (t: Throwable) {
                    runOnUiThread {
                        Toast.makeText(this@AboutActivity, t.message, Toast.LENGTH_LONG).show()
                    }
                    Platform.analytics.recordException(t)
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disconnects the service connection that was bound in onCreate.
        binder?.disconnect()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's home/up item behaves like the back button. All other items get the
            // default handling.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Click handler for displaying licenses.
     */
    @Suppress("UNUSED_PARAMETER")
    fun showLicenses(v: View) {
        // Opens the license screen with an explicit intent to LicenseActivity.
        val intent = Intent(this, LicenseActivity::class.java)
        startActivity(intent)
    }
}
