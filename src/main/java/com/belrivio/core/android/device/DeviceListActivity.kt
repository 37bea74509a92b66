package com.belrivio.core.android.device

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belrivio.core.android.framework.ConnectionManagerServiceConnection
import app.permission.PermissionActivity
import app.bluetooth.BleScanner
import app.util.ActivityViewKt.setupActionBar
import app.connection.manager.ConnectionManager
import app.address.DeviceListener
import app.address.ScannerDevice
import ble.exception.gatt.GattException
import app.coroutine.bridge.Task
import com.belrivio.core.android.R

/**
 * Lists scanned devices and closes itself once a device connects or one is picked; a pick returns
 * its address with result code 101.
 */
class DeviceListActivity : PermissionActivity(), DeviceListener {
    private lateinit var listView: RecyclerView
    private lateinit var listAdapter: DeviceListAdapter
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var scanJob: Task<Unit>? = null
    private lateinit var serviceConnection: ConnectionManagerServiceConnection

    private fun updateScanning(enable: Boolean) {
        if (enable) {
            // Clearing is posted to the UI thread because updateScanning also runs from the
            // service-bind callback; scan events are posted the same way.
            runOnUiThread {
                // clear the list
                listAdapter.clear()
            }
            // Start scanning in background
            // (a running scan is stopped first so none is left behind)
            scanJob?.cancel()
            try {
                // If the service is not bound yet, connectionManager is null and scanJob becomes
                // null with no scan running; the bind callback starts it later.
                scanJob =
                    serviceConnection.connectionManager?.subscribeScanEvents { scanRecord, deviceListUpdateAction ->
                        runOnUiThread {
                            when (deviceListUpdateAction) {
                                // Only REMOVE drops an entry; every other change type adds or
                                // refreshes it.
                                ConnectionManager.DeviceChangeType.REMOVE -> {
                                    listAdapter.removeDevice(scanRecord)
                                }
                                else -> {
                                    listAdapter.addOrUpdateDevice(scanRecord)
                                }
                            }
                        }
                    }
            } catch (ex: GattException) {
                // cannot start scanning, close the activity
                finish()
            }

        } else {
            // stop scanning
            scanJob?.cancel()
        }

        invalidateOptionsMenu()
    }

    override fun onConnected(device: ScannerDevice) {
        super.onConnected(device)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setTitle(R.string.device_list_title)
        // Display the device list layout
        setContentView(R.layout.activity_device_list)
        // Set up the action bar
        setupActionBar(this)
        // Bind the service
        serviceConnection = ConnectionManagerServiceConnection.bind(this).onResult {
            // Scanning needs the Bluetooth and location permissions; without them the screen closes.
            requestPermissionsAsync(BleScanner.permissions, getString(R.string.required_scanner_permissions_message))
                .onSuccess { granted ->
                    if (!granted) {
                        finish()
                        return@onSuccess
                    }
                    // A GattException is handled inside updateScanning; any other failure is shown as a
                    // toast on the UI thread.
                    runOnUiThread {
                        try {
                            updateScanning(true)
                        } catch (t: Throwable) {
                            Toast.makeText(this@DeviceListActivity, t.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
        }

        // initialize the list adapter
        listAdapter = DeviceListAdapter(this.applicationContext)

        // initialize list view
        listView = findViewById(R.id.deviceListView)
        listView.adapter = listAdapter
        listView.layoutManager = LinearLayoutManager(this)
        listView.isEnabled = true

        // set on click listener for the list
        listView.addOnItemTouchListener(
            RecyclerItemClickListener(
                this,
                listView,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View?, position: Int) {
                        // get device at position
                        val clickedDevice = listAdapter.getDevice(position)

                        // A null device means nothing is at that position, so the click is
                        // ignored.
                        if (clickedDevice != null) {
                            // close activity and send back intent data
                            val data = Intent()
                            // The caller reads this key; its value is the string form of the
                            // device's address.
                            data.putExtra("connectedDeviceAddress", clickedDevice.address.toString())

                            // The caller has to check for code 101 to get the address.
                            setResult(101, data);
                            finish()
                        }
                    }

                    override fun onItemLongClick(view: View?, position: Int) { /* nop */
                    }
                }
            )
        )

        // set on swipe-refresh listener
        swipeRefreshLayout = findViewById(R.id.swipe_container)

        // set the refresh colors
        swipeRefreshLayout.setColorSchemeColors(resources.getColor(R.color.colorAccent))

        // set on swipe listener
        swipeRefreshLayout.setOnRefreshListener {
            // restart scanning if it has finished
            scanJob?.apply {
                // A swipe restarts only a finished scan; a running scan keeps going, and nothing
                // starts if no scan was ever started.
                if (isDone) {
                    updateScanning(true)
                }
            }

            // The spinner is hidden at once rather than kept up while scanning.
            swipeRefreshLayout.isRefreshing = false
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        serviceConnection.disconnect()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Each pause stops scanning, and each resume clears the list and scans again.
     */
    override fun onPause() {
        super.onPause()

        // Stop scanning when app goes in background
        updateScanning(false)
    }

    override fun onResume() {
        super.onResume()

        // Start scanning again
        updateScanning(true)
    }

}
