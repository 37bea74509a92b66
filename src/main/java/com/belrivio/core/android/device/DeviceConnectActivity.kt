/*
 * onCreate makes a random code, draws its barcode and binds the connection service. Once bound, it
 * asks for the scanner permissions and, if granted, starts a connect for that code. A device
 * picked from the list comes back through onActivityResult and starts a connect by address. Both
 * attempts go through connect, which handles success and errors the same way. onDestroy cancels
 * the shared signal and unbinds.
 */
package com.belrivio.core.android.device

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import app.address.Device
import app.address.MacAddress
import app.address.ScanCode
import app.bluetooth.BleScanner
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.error.handling.userMessage
import app.permission.PermissionActivity
import app.util.ActivityViewKt.setupActionBar
import app.util.BitmapConverter
import com.belrivio.core.android.R
import com.belrivio.core.android.framework.ConnectionManagerServiceConnection
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.belrivio.core.shared.util.AlphanumericGenerator

/**
 * The connection screen: shows the connect barcode of a fresh 5-character code and connects the
 * scanner that reads it. A scanner can also be picked from the device list. With the extra
 * "finishOnNewConnection" the screen closes once a scanner is connected.
 */
class DeviceConnectActivity : PermissionActivity() {
    /**
     * Set in onCreate; onActivityResult and onDestroy read it.
     */
    private lateinit var serviceConnection: ConnectionManagerServiceConnection
    /**
     * One signal for every connect attempt, so cancelling it in onDestroy stops them all and keeps
     * their errors from being shown.
     */
    private val cancel = CancelSignal()
    private var finishOnNewConnection = false
    lateinit var scanCode: ScanCode
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.connect_title)
        setContentView(R.layout.activity_device_connect)
        setupActionBar(this)
        finishOnNewConnection = intent.getBooleanExtra("finishOnNewConnection", false)

        // A new random code on each onCreate, so a recreated screen shows a new barcode.
        scanCode = ScanCode(AlphanumericGenerator.randomString(5))
        // Side of the square barcode: the screen width clamped to 200..600 pixels, so 1080 gives
        // 600 and 150 gives 200.
        val size = resources.displayMetrics.widthPixels.coerceIn(200, 600)
        // The barcode holds connectString, while the text below shows the code's toString.
        val matrix = QRCodeWriter().encode(scanCode.connectString, BarcodeFormat.QR_CODE, size, size)
        findViewById<ImageView>(R.id.connect_barcode).setImageBitmap(BitmapConverter.toBitmap(matrix))
        findViewById<TextView>(R.id.connect_code).text = scanCode.toString()

        serviceConnection = ConnectionManagerServiceConnection.bind(this).onComplete { connection ->
            // Scanning needs the Bluetooth and location permissions.
            requestPermissionsAsync(BleScanner.permissions, getString(R.string.required_scanner_permissions_message))
                .onSuccess { granted ->
                    if (granted) {
                        // When connectionManager is null the lambda returns null and connect does
                        // nothing.
                        connect { connection.connectionManager?.connectAsync(scanCode, cancel) }
                    } else {
                        showError(getString(R.string.required_scanner_permissions_message))
                    }
                }
        }.onError { showError(it.userMessage) }
    }

    private fun connect(start: () -> Task<Device>?) {
        // A null task skips both the success and error handlers.
        start()?.onSuccess {
            if (finishOnNewConnection) runOnUiThread { finish() }
        }?.onError { if (!cancel.isCancelled) showError(it.userMessage) }
    }

    private fun showError(message: String?) {
        // Posted to the UI thread because the task callbacks may run on another thread.
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /** Click handler of the search button: lets the user pick a scanner from the device list. */
    @Suppress("UNUSED_PARAMETER")
    fun searchDevices(v: View) {
        // The pick comes back in onActivityResult under REQUEST_DEVICE.
        startActivityForResult(Intent(this, DeviceListActivity::class.java), REQUEST_DEVICE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val address = data?.getStringExtra("connectedDeviceAddress")
        // Only result code 101 with an address counts; a cancelled pick or one without an address
        // is ignored.
        if (requestCode == REQUEST_DEVICE && resultCode == 101 && address != null) {
            // This connect passes timeout = null, while the scan-code connect leaves the timeout
            // unset.
            connect { serviceConnection.connectionManager?.connectAsync(MacAddress(address), cancel, timeout = null) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels before unbinding, so pending attempts stop and their errors stay silent.
        cancel.cancel()
        serviceConnection.disconnect()
    }

    companion object {
        private const val REQUEST_DEVICE = 1
    }
}
