/*
 * Runs the single Bluetooth connection manager that the bound service owns, on top of the shared
 * ConnectionManager base. initialize must run before use: it sets up the scanner, starts analytics
 * once per process, begins removing stale bonds and keeps the notification in step with
 * connections. Every connect first waits for those stale bonds to be removed, then defers to the
 * base class. destroy undoes the instance count and the foreground notification. Connection-screen
 * requests either go to a replaceable handler or open DeviceConnectActivity, unless a device is
 * already connected or connecting.
 */
package com.belrivio.core.android.framework

import android.app.Application
import android.app.Service
import android.content.Intent
import android.widget.Toast

import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.belrivio.core.android.device.DeviceConnectActivity
import com.belrivio.core.shared.platform.Platform

import com.belrivio.core.android.R
import app.bluetooth.BleScanner
import app.bluetooth.DeviceBluetoothService
import app.events.AndroidPlatform
import app.address.Device
import app.address.DeviceListener
import app.address.MacAddress
import app.address.ScanCallback2
import app.address.ScanService
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import ble.exception.SimpleException
import app.connection.manager.ConnectionManager
import kotlin.time.Duration

open class BELRIVIOConnectionManager(
        protected val application: Application,
        private val service: Service
) : ConnectionManager() {

    override lateinit var scanner: ScanService
        protected set
    private var ready: Boolean = false
    private var connectFinished = false

    val isConnectFinished: Boolean
        get() = connectFinished

    /** True once initialize has run. */
    val isReady: Boolean
        get() = ready

    /**
     * Only one device at a time, so allowsNewConnection looks only at singleDevice.
     */
    override val isMultiDeviceAllowed: Boolean
        get() = false

    /**
     * Keeps notification 9875 in step with the connected device. It is held here because the
     * manager holds its listeners weakly.
     */
    private val notificationListener = object : DeviceListener {
        override fun onReady(device: Device) = BELRIVIONotificationService.showNotification(device)

        override fun onClosed(device: Device) = BELRIVIONotificationService.showNotification(null)
    }

    /** The scan of the device list screen. */
    fun subscribeScanEvents(deviceUpdate: (ScanCallback2.ScanRecord2, ConnectionManager.DeviceChangeType) -> Unit) = searchForDevices(null, deviceUpdate)

    fun initialize() {
        // The count is shared by all instances in the process; a second live manager is recorded
        // as an analytics exception but still initializes.
        val openConnectionManagerCount = ++activeInstances
        if (openConnectionManagerCount > 1) {
            Platform.analytics.recordException(SimpleException("Multiple Services created at same time"))
        }
        // Assigned here, so scanner must not be read before initialize.
        scanner = BleScanner(application.applicationContext, this)

        //start the analytics
        if (!analyticsStarted) {
            // Process-wide flag, so a recreated manager does not start AppCenter again.
            analyticsStarted = true
            AppCenter.start(
                    this@BELRIVIOConnectionManager.application,
                    "YOUR_APP_CENTER_SECRET",
                    Analytics::class.java)
        }
        // Not awaited: initialize returns at once, and a failed unpair reaches listeners through
        // reportError.
        unpairNonPaired().onError { reportError(it) }
        addListener(notificationListener)
        ready = true
    }


    fun destroy() {
        // Must pair with the increment in initialize, or later managers would report a false
        // duplicate.
        activeInstances--
        BELRIVIONotificationService.stopForegroundNotification()
        Platform.analytics.trackEvent("CONNECTION_MANAGER_DESTROYED", null)
        devices.onComplete {
            try {
                // getOrThrow rethrows a failed result so that it reaches listeners as an error.
                it.getOrThrow()
            } catch (e: Throwable) {
                reportError(e)
            }
        }
    }

    fun reportError(error: Throwable) {
        // A null device marks the error as belonging to the manager rather than to one device.
        notifyListeners { listener ->
            listener.onError(null, error)
        }
    }

    private fun unpairNonPaired(): Task<Unit> {
        return Task {
            // unpair devices the system still has bonded that are neither connected nor connecting
            val unpairTasks = DeviceBluetoothService.createForAllDevices(application.applicationContext)
                    .map { btPeripheral ->
                        val deviceConnection = deviceTable.getDevice(MacAddress(btPeripheral.getBluetoothDevice().address))
                        // Bonds for devices that are connected or connecting are kept; for those,
                        // the if yields Unit, which the filter below drops.
                        if (deviceConnection?.isConnected != true && deviceConnection?.isConnecting != true)
                            btPeripheral.unpair()
                    }
                    .filterIsInstance<Task<*>>()
            // Waits for every unpair task before the outer Task completes.
            Task.all(unpairTasks).join()
        }
    }

    override fun connectAsyncInternal(
            connectionInfo: Any,
            cancelSignal: CancelSignal?,
            scanCallback: ((ScanCallback2.ScanRecord2) -> Unit?)?,
            timeout: Duration?,
            connectCallback: ((Boolean) -> Unit?)?
    ): Task<Device> {
        // The whole sequence is bound to the caller's cancel signal; unpairing is awaited first,
        // so the base connect never sees a stale bond.
        return Task(cancelSignal) {
            unpairNonPaired().await()
            releaseToken()
            //now do the connection after unpairing normally
            super.connectAsyncInternal(connectionInfo, token, scanCallback, timeout, connectCallback).await()
        }
    }

    /**
     * Defaults to DeviceConnectActivity
     */
    @Suppress("MemberVisibilityCanBePrivate")
    var displayConnectionHandler : (suspend () -> Unit)? = null

    override fun displayConnectionActivity(finishOnNewConnection: Boolean): Task<Unit> {
        return Task {
            if (allowsNewConnection()) {
                val handler = displayConnectionHandler
                if (handler != null) {
                    handler()
                } else {
                    // Started from the Application context, which is not an activity, so Android
                    // requires FLAG_ACTIVITY_NEW_TASK.
                    val intent = Intent(application, DeviceConnectActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Tells DeviceConnectActivity whether to close once a new connection is made.
                    intent.putExtra("finishOnNewConnection", finishOnNewConnection)
                    application.startActivity(intent)
                }
            } else {
                // The toast is posted through runDeferred instead of being shown inside the Task
                // body.
                AndroidPlatform.instance.runDeferred {
                    Toast.makeText(application, application.getString(R.string.newConnectionNotAllowed), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun allowsNewConnection(): Boolean {
        return if (!isMultiDeviceAllowed && singleDevice != null) {
            // Elvis binds tighter than ||, so this reads (isConnected ?: true) || (isConnecting ?:
            // true); for example, connected=false and connecting=false gives true, and either one
            // true gives false.
            !(singleDevice?.isConnected ?: true || singleDevice?.isConnecting ?: true)
        } else {
            true
        }
    }

    companion object {

        /**
         * This is the number of connectionManager's instantiated with the service.
         * This should never exceed one. This is used to detect more than one
         * connectionManager at a time.
         */
        private var activeInstances = 0
        /**
         * Guards the single AppCenter.start call for the process.
         */
        private var analyticsStarted = false
    }
}
