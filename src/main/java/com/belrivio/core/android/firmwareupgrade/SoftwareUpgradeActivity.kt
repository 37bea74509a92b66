/*
 * Drives a software update for the device of a bound connection service. onCreate binds the
 * service, and once the device is known, showStatus shows either an idle status line or the
 * installing view, replaying the saved progress and subscribing to completion. A file the user
 * picks is copied into the cache directory and handed to the device's update manager, which reads
 * its update info. For a release file, its components are listed for selection, and install sends
 * the selected ones. Progress and completion arrive through DeviceListener callbacks and
 * handleTaskResult, which also deletes the cached copy, and view changes go through runOnUiThread
 * so any thread can post them.
 */
package com.belrivio.core.android.firmwareupgrade

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StableIdKeyProvider
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belrivio.core.android.framework.ConnectionManagerServiceConnection
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.ReleaseFileInfo
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateComponent
import com.belrivio.core.shared.textprotocolapi.softwareupdate.model.SoftwareUpdateProgress
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.belrivio.core.android.R
import app.error.handling.handle
import app.error.handling.isUserPresentable
import app.error.handling.userMessage
import app.fileinfo.FileNames
import app.permission.PermissionActivity
import app.util.ActivityViewKt.setupActionBar
import app.address.Device
import app.address.DeviceImpl
import app.address.DeviceListener
import ble.exception.OperationException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import app.coroutine.bridge.Subscription
import app.coroutine.bridge.Task
import sdk.storage.vfs.file.local.LocalFiles

/**
 * Screen that picks an update file, shows what it contains, starts the install and reports
 * progress for the connected device.
 */
class SoftwareUpgradeActivity : PermissionActivity(), DeviceListener {

    companion object {
        private val TAG: String = SoftwareUpgradeActivity::class.java.simpleName
    }

    /**
     * Set from the return value of bind; the bind completion callback reads it, and onDestroy
     * disconnects it.
     */
    private var serviceConnection: ConnectionManagerServiceConnection? = null
    /**
     * Assigned only when the bound connection info or an onReady device is a DeviceImpl; onResume
     * checks isInitialized before using it.
     */
    private lateinit var currentDevice: DeviceImpl
    /**
     * True only between onResume and onPause/onStop; onUpdateProgress ignores progress while it is
     * false.
     */
    private var resumed = false
    /**
     * Copy of the picked file in cacheDir; it is deleted on completion, on failure, when the scan
     * stops and in onDestroy.
     */
    private var cachedFile: File? = null
    /**
     * Update info read from the last picked file; the selection predicate and install read it,
     * casting it to ReleaseFileInfo when they need components.
     */
    private lateinit var currentFileInfo: SoftwareUpdateComponent
    /**
     * Completion listener for the running update job, registered by showStatus and closed in
     * onDestroy.
     */
    private var completionSubscription: Subscription? = null
    /**
     * Lazily created id-to-view map used by findCachedView.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * Stays null until the first release file is listed, so install can tell a single-component
     * file from one with an empty selection.
     */
    private var selectionTracker: SelectionTracker<Long>? = null

    // UI Elements
    private lateinit var progressLayout: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var estimateText: TextView
    private lateinit var fileSelectButton: Button
    private lateinit var successTickView: ImageView
    private lateinit var updateInfo: TextView
    private lateinit var softwarePackagesView: RecyclerView
    private lateinit var softwarePackagesListAdapter: UpdateListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.software_upgrade_title)
        setContentView(R.layout.activity_software_upgrade)
        setupActionBar(this)
        // Initialize views
        progressLayout = findViewById(R.id.progress_circular)
        progressBar = findViewById(R.id.progressBar)
        estimateText = findViewById(R.id.estimate)
        progressText = findViewById(R.id.progress_info)
        fileSelectButton = findViewById(R.id.button_select_file)
        successTickView = findViewById(R.id.success_tick_image)
        updateInfo = findViewById(R.id.file_info)
        softwarePackagesView = findViewById(R.id.softwarePackagesView)
        softwarePackagesView.layoutManager = LinearLayoutManager(this)
        softwarePackagesListAdapter = UpdateListAdapter()
        softwarePackagesView.adapter = softwarePackagesListAdapter

        // Shared by the bind error path: shows the error's user message and closes the screen.
        val onBindError: (Throwable) -> Unit = { throwable ->
            runOnUiThread {
                Toast.makeText(this, throwable.userMessage, Toast.LENGTH_LONG).show()
            }
            finish()
        }
        // The screen closes if the connection field is still null or its connection info is not a
        // DeviceImpl; any exception thrown here is shown as a toast before finishing.
        serviceConnection = ConnectionManagerServiceConnection.bind(this).onComplete {
            try {
                val serviceConnection = serviceConnection
                if (serviceConnection != null) {
                    val device = serviceConnection.connectionInfo
                    if (device is DeviceImpl) {
                        currentDevice = device
                        showStatus()
                    } else {
                        finish()
                    }
                } else {
                    finish()
                }
            } catch (e: Throwable) {
                runOnUiThread {
                    Toast.makeText(this, e.userMessage, Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }.onError(onBindError)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deletes the cached copy, then releases the service binding and the completion listener
        // so no callback outlives the screen.
        removeCachedFile()
        serviceConnection?.disconnect()
        completionSubscription?.close()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        // Skips the refresh until the bind callback or onReady has set the device, since reading
        // the lateinit field earlier would throw.
        if (::currentDevice.isInitialized) {
            showStatus()
        }
    }

    override fun onStop() {
        super.onStop()
        resumed = false
    }

    /**
     * Opens a picker for any openable content; the result returns to onActivityResult under the
     * same request code, 1342, that it checks.
     */
    fun performFileSearch(v: View) {
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
        }
        startActivityForResult(intent, 1342)
    }

    /**
     * Losing the device makes the cached file useless, so it is deleted before the screen closes.
     */
    override fun onScanStopped(device: Device, reason: DisconnectReason) {
        removeCachedFile()
        finish()
    }

    override fun onReady(device: Device) {
        super<DeviceListener>.onReady(device)
        // Replaces the current device with the ready one and redraws the status for it.
        currentDevice = device as DeviceImpl
        showStatus()
    }

    /**
     * Returns a view by id, caching lookups; a null result is stored but still treated as a miss,
     * so a missing view is searched for again on every call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        if (view != null) {
            return view
        }
        view = findViewById(id)
        viewCache!![id] = view
        return view
    }

    /**
     * Resets the common widgets, then branches on whether the update manager has a running job.
     * With a job, it switches to the installing view, replays the last known progress and
     * registers for completion; without one, the status line only says whether the device is
     * connected.
     */
    private fun showStatus() {
        runOnUiThread {
            progressBar.visibility = View.VISIBLE
            fileSelectButton.visibility = View.VISIBLE
            estimateText.visibility = View.VISIBLE
            successTickView.visibility = View.GONE

            val scanHandler = currentDevice.updateManager
            // A non-null job means an install is already in progress, for example when the screen
            // returns during an update.
            if (scanHandler.result?.job != null) {
                showInstallingState()
                val progress = scanHandler.progress
                if (progress != null) {
                    onUpdateProgress(currentDevice, progress)
                }
                completionSubscription = scanHandler.result?.onUpdateComplete { task ->
                    handleTaskResult(task)
                }
            } else {
                progressText.text = if (currentDevice.isConnected)
                    getString(R.string.status_connected)
                else
                    getString(R.string.status_not_connected)
            }
        }
    }

    /**
     * Deletes the cached copy if it exists; a delete failure is passed to handle() instead of
     * propagating, and the field is cleared either way.
     */
    private fun removeCachedFile() {
        cachedFile?.let {
            if (it.exists()) {
                try {
                    it.delete()
                } catch (e: Throwable) {
                    e.handle()
                }
            }
        }
        cachedFile = null
    }

    /**
     * Locks both buttons while an update runs and swaps the file info and package list for the
     * progress layout.
     */
    private fun showInstallingState() {
        runOnUiThread {
            fileSelectButton.isEnabled = false
            (findCachedView(R.id.button_install) as Button).apply {
                visibility = View.VISIBLE
                isEnabled = false
            }
            progressBar.visibility = View.VISIBLE
            estimateText.visibility = View.VISIBLE
            progressLayout.visibility = View.VISIBLE
            softwarePackagesView.visibility = View.GONE
            updateInfo.visibility = View.GONE
        }
    }

    @SuppressLint("SetTextI18n")
    private fun handleTaskResult(task: Task<*>) {
        try {
            task.getOrThrow()
            removeCachedFile()
            showSuccess()
        } catch (e: Throwable) {
            removeCachedFile()
            e.handle()
            runOnUiThread {
                progressBar.visibility = View.GONE
                estimateText.visibility = View.GONE
                fileSelectButton.isEnabled = true
                progressText.text = if (e.isUserPresentable)
                    e.userMessage
                else
                    "${getString(R.string.update_failed)} ${e.userMessage}"
            }
        }
    }

    /**
     * On the first call, builds the selection tracker and hands it to the adapter; later calls
     * only clear the old selection. Required components are then preselected by their index in
     * children.
     */
    private fun updatePackageList(info: ReleaseFileInfo) {
        if (softwarePackagesListAdapter.selectionTracker == null) {
            selectionTracker = SelectionTracker.Builder(
                "belrivioSelection",
                softwarePackagesView,
                StableIdKeyProvider(softwarePackagesView),
                UpdateListAdapter.UpdateItemLookup(softwarePackagesView),
                StorageStrategy.createLongStorage()
            ).withSelectionPredicate(object : SelectionTracker.SelectionPredicate<Long>() {
                // Only components whose update info is successful can be selected or deselected.
                override fun canSetStateAtPosition(position: Int, nextState: Boolean): Boolean {
                    val info = (currentFileInfo as? ReleaseFileInfo)
                    return info != null && info.children?.getOrNull(position)?.isSuccessful == true
                }

                override fun canSetStateForKey(key: Long, nextState: Boolean): Boolean {
                    // Selection keys are treated as list positions, the same index values that
                    // updatePackageList selects.
                    return canSetStateAtPosition(key.toInt(), nextState)
                }

                override fun canSelectMultiple(): Boolean {
                    // Several components can be selected only when the release is sequential;
                    // otherwise the tracker keeps a single selection.
                    return (currentFileInfo as? ReleaseFileInfo)?.isSequential() == true
                }
            }).build()
            softwarePackagesListAdapter.selectionTracker = selectionTracker
        } else {
            softwarePackagesListAdapter.selectionTracker?.clearSelection()
        }

        // A null children list shows as an empty list.
        softwarePackagesListAdapter.updates = info.children ?: ArrayList()
        info.requiredChildren?.forEach { component ->
            info.children?.indexOf(component)?.let { index ->
                softwarePackagesListAdapter.selectionTracker?.select(index.toLong())
            }
        }
        // With no required components and at least one component, the first is selected by
        // default; the predicate still refuses it if that component is unsuccessful. A null
        // requiredChildren list selects nothing.
        if (info.requiredChildren?.isEmpty() == true &&
            info.children?.isEmpty() != true) {
            softwarePackagesListAdapter.selectionTracker?.select(0L)
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1342 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                this.requestPermissionsAsync(
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    getString(R.string.storage_permission_required)
                ).onSuccess { permissionGranted ->
                    if (permissionGranted) {
                        Task {
                            withContext(Dispatchers.IO) {
                                // The cache file is named after the document's display name, so
                                // only its last path segment is used.
                                val requestedFile = File(
                                    this@SoftwareUpgradeActivity.cacheDir,
                                    FileNames.INSTANCE.getDisplayName(
                                        this@SoftwareUpgradeActivity,
                                        data.data!!
                                    )
                                )
                                val cacheBase = this@SoftwareUpgradeActivity.cacheDir
                                val file = File(cacheBase, requestedFile.name)
                                // Rejects names that resolve outside cacheDir after
                                // canonicalisation; for example, the display name ".." gives
                                // cacheDir/.. whose canonical parent is not cacheDir, and the
                                // IOException ends in the task's onError.
                                if (file.canonicalFile.parentFile != cacheBase.canonicalFile) {
                                    throw IOException("Invalid file name")
                                }
                                // Set before copying so a failed or oversized copy leaves a
                                // partial file that onError's removeCachedFile deletes.
                                cachedFile = file
                                contentResolver.openInputStream(data.data!!).use { stream ->
                                    val input = stream!!
                                    // Rejects the file when available() or the bytes copied so far
                                    // exceed 10,000,000 bytes.
                                    if (input.available() > 10000000) { // Max 10MB
                                        throw Exception("File too big")
                                    }
                                    FileOutputStream(file.absolutePath).use { output ->
                                    val buffer = ByteArray(1024)
                                    var read: Int
                                    var copied = 0L
                                    // Copies in 1024-byte chunks, adding each chunk to the running
                                    // total before writing it, so a file of 10,000,001 bytes fails
                                    // while copying even when available() reported less.
                                    while (input.read(buffer).also { read = it } != -1) {
                                        copied += read
                                        if (copied > 10000000) throw Exception("File too big")
                                        output.write(buffer, 0, read)
                                    }
                                    }
                                }

                                // The update manager opens the copied file by path; the first
                                // await gives the send factory and the second parses its update
                                // info.
                                val task = currentDevice.updateManager.createSoftwareSendFactory(LocalFiles.fromPath(file.absolutePath))
                                currentFileInfo = task.await().getUpdateInfo().await()

                                runOnUiThread {
                                    progressLayout.visibility = View.GONE

                                    // Only a release file has components to choose from; any other
                                    // file hides the list.
                                    if (currentFileInfo is ReleaseFileInfo) {
                                        softwarePackagesView.visibility = View.VISIBLE
                                        updatePackageList(currentFileInfo as ReleaseFileInfo)
                                    } else {
                                        softwarePackagesView.visibility = View.GONE
                                    }

                                    // The install button appears only for a file whose update info
                                    // is successful; otherwise the error's message replaces the
                                    // status text.
                                    if (currentFileInfo.isSuccessful) {
                                        (findCachedView(R.id.button_install) as Button).visibility = View.VISIBLE
                                        updateInfo.text = "${currentFileInfo.name} v${currentFileInfo.version}"
                                        progressText.text = getString(R.string.ready_to_install)
                                    } else {
                                        (findCachedView(R.id.button_install) as Button).visibility = View.GONE
                                        progressText.text = currentFileInfo.error!!.userMessage
                                        currentFileInfo.error!!.handle()
                                    }
                                }
                            }
                        }.onError { t ->
                            t.handle()
                            removeCachedFile()
                            t.handle()
                            runOnUiThread {
                                Toast.makeText(this, t.userMessage, Toast.LENGTH_LONG).show()
                            }
                        }
                    } else {
                        runOnUiThread {
                            Toast.makeText(
                                this,
                                R.string.storage_permission_required,
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }.onError { t ->
                    t.handle()
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            t.userMessage,
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            } else {
                progressText.text = "Error: Could not open file"
            }
        }
    }

    fun install(v: View) {
        // Blocks install only when a component list exists and nothing is selected; a file without
        // a tracker goes straight to sending.
        if (selectionTracker != null && selectionTracker?.hasSelection() != true) {
            progressText.text = getString(R.string.no_package_selected)
            return
        }

        // Sends the selected children in list order; for a file that is not a ReleaseFileInfo the
        // list is null. Nothing is sent when the update manager has no result.
        currentDevice.updateManager.result?.let { job ->
            job.sendToDeviceAsync(
                (currentFileInfo as? ReleaseFileInfo)
                    ?.children?.withIndex()
                    ?.filter { selectionTracker?.isSelected(it.index.toLong()) == true }
                    ?.map { it.value }
            )
        }
        // Redraws the status so the installing view appears if a job is now active.
        showStatus()
    }

    @SuppressLint("SetTextI18n")
    override fun onUpdateProgress(device: Device, progress: SoftwareUpdateProgress) {
        super<DeviceListener>.onUpdateProgress(device, progress)
        runOnUiThread {
            try {
                if (resumed) {
                    if (progress.progressPercent != 100) {
                        progressBar.progress = progress.progressPercent
                        // A progress type with an empty name produces no prefix before the sending
                        // or installing text.
                        val prefix = if (progress.type.name.isNotEmpty()) "${progress.type}: " else ""
                        progressText.text = if (progress.isSending) {
                            "$prefix${getString(R.string.sending)} ${progress.progressPercent}%"
                        } else {
                            "$prefix${getString(R.string.installing)} ${progress.progressPercent}%"
                        }
                    }
                    // Above 120 seconds the estimate is shown in whole minutes, e.g. 150 s gives
                    // "2"; 61 to 120 seconds gives the about-a-minute text; 1 to 60 seconds is
                    // shown in seconds; zero or less clears it.
                    estimateText.text = when {
                        progress.remainingTimeInSec > 120 -> getString(R.string.remaining_minutes, (progress.remainingTimeInSec / 60).toString())
                        progress.remainingTimeInSec > 60 -> getString(R.string.remaining_about_minute)
                        progress.remainingTimeInSec > 0 -> getString(R.string.remaining_seconds, progress.remainingTimeInSec.toString())
                        else -> ""
                    }
                }
            } catch (e: Throwable) {
                e.handle()
            }
        }
    }

    /**
     * Returns true only for an OperationException, after showing its message; any other throwable
     * returns false without showing anything.
     */
    override fun onError(device: Device?, throwable: Throwable): Boolean {
        return if (throwable is OperationException) {
            runOnUiThread {
                Toast.makeText(this, throwable.userMessage, Toast.LENGTH_LONG).show()
            }
            true
        } else {
            false
        }
    }

    /**
     * Resets the bar to zero, hides the progress and file widgets, and shows the success tick.
     */
    private fun showSuccess() {
        runOnUiThread {
            progressBar.progress = 0
            progressBar.visibility = View.GONE
            fileSelectButton.visibility = View.GONE
            estimateText.visibility = View.GONE
            successTickView.visibility = View.VISIBLE
            progressText.text = getString(R.string.update_successful)
        }
    }

}
