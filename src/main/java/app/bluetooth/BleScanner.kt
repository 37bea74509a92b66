/*
 * Wraps the platform Bluetooth LE scanner as a ScannerWithScanJobsAndCache. startScanning reads
 * the default adapter again, runs prepare's checks, stores the job callback and starts an
 * unfiltered scan; stopScanning stops the same callback object. The private scanCallback turns
 * each platform result into a ScanResultInfo marked FOUND or LOST and passes it to the stored
 * ScanJobCallback. A scan failure becomes either a one-time refresh or an onError. prepare throws
 * a separate exception for each missing precondition, so callers must handle it before any result
 * can arrive.
 */
package app.bluetooth

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.soywiz.klock.minutes
import app.scan.job.ScanJobCallback
import app.scan.job.ScanResultInfo
import app.scan.job.ScanResultInfo.ScanResultType
import app.scan.job.ScannerWithScanJobsAndCache
import ble.exception.gatt.BluetoothNotInitializedException
import ble.exception.gatt.BluetoothNotSupportedException
import ble.exception.gatt.GattException
import ble.exception.gatt.LocationServicesException
import ble.exception.gatt.MissingPermissionsException
import app.connection.manager.ConnectionManager
import com.belrivio.core.android.R

/**
 * Helper for discovering Bluetooth Low Energy devices around
 *
 * The functions of interest are used in this sequence of calls:
 *
 *  * `isBluetoothLeSupported()`
 *  * `hasLocationPermissions()`
 *  * `startScan()`
 *  * `onScanResult()`
 *  * `stopScan()`
 *
 *
 */
class BleScanner (
    private val context: Context, private val connectionManager: ConnectionManager
) : ScannerWithScanJobsAndCache(){

    /**
     * Null when the device has no Bluetooth adapter; initBluetooth reassigns it on every
     * startScanning, so a later adapter state is picked up.
     */
    private var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * Null whenever the adapter is null; prepare throws BluetoothNotSupportedException while this
     * is null.
     */
    private var leScanner: BluetoothLeScanner? = null
    /**
     * Set by startScanning and read by scanCallback; results that arrive before the first start
     * are dropped by the safe calls.
     */
    private var resultCallback: ScanJobCallback?=null
    /**
     * A single builder shared by all scans: startScanning sets the scan mode on it each time and
     * onScanFailed sets its report delay, so those settings carry into the next build.
     */
    private var settingsBuilder = ScanSettings.Builder()
    /**
     * Guards the feature-unsupported refresh in onScanFailed; only a failure seen while this is
     * false triggers it.
     */
    private var retryPending = false


    init {

        initBluetooth()

    }

    private fun initBluetooth(){
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        leScanner = bluetoothAdapter?.bluetoothLeScanner

        // On API 23 and above, aggressive matching with one advertisement per match is added; both
        // branches use a zero report delay, so results are delivered as they arrive.
        settingsBuilder = if (Build.VERSION.SDK_INT >= 23) {
            ScanSettings.Builder().setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE).setReportDelay(0)
                .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
        } else {
            ScanSettings.Builder().setReportDelay(0)
        }
    }

    override fun startScanning(lowLatencyRequested: Boolean, callback:ScanJobCallback)  {
        // The adapter is read again and prepare runs before anything else; if prepare throws, the
        // callback is not stored and no scan is requested.
        initBluetooth()

        prepare()

        resultCallback = callback

        // A single empty filter matches every device
        val filters: MutableList<ScanFilter> = ArrayList<ScanFilter>(1)
        val filter = ScanFilter.Builder().build()
        filters.add(filter)
        // lowLatencyRequested selects SCAN_MODE_LOW_LATENCY; otherwise SCAN_MODE_LOW_POWER is
        // used, and the mode is written into the shared builder.
        val scannerSettings = settingsBuilder
            .setScanMode(if (lowLatencyRequested) ScanSettings.SCAN_MODE_LOW_LATENCY else ScanSettings.SCAN_MODE_LOW_POWER)
            .build()

        // -------- requesting the system for scanning --------
        leScanner?.startScan(filters,scannerSettings, scanCallback)
        // Asks the stack to deliver at once any results it has already buffered for this callback.
        leScanner?.flushPendingScanResults(scanCallback)
    }

    override fun stopScanning() {
        // Uses the same scanCallback instance that was passed to startScan; does nothing when no
        // scanner was obtained.
        leScanner?.stopScan(scanCallback)
    }

    fun isBluetoothLeSupported(): Boolean {
        // True only if an adapter exists and the package manager reports the LE feature.
        return bluetoothAdapter != null &&
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
    }


    fun hasLocationPermissions(): Boolean {
        // Every entry of requiredPermissions must be granted, so coarse and fine location are both
        // needed; the first missing one returns false.
        for (permission in requiredPermissions) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
        }
        return true
    }

    fun isLocationEnabled(): Boolean {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // When the device has neither a GPS nor a network provider, the location setting is not
        // consulted and the method returns true, so prepare's location check passes.
        val isLocationEnabled = (locationManager.allProviders.contains(LocationManager.GPS_PROVIDER)
                || locationManager.allProviders.contains(LocationManager.NETWORK_PROVIDER))

        return if (isLocationEnabled) {
            LocationManagerCompat.isLocationEnabled(locationManager)
        } else true
    }

    override fun isEnabled():Boolean {
        // A missing adapter counts as disabled.
        return bluetoothAdapter?.isEnabled ?: false
    }

    /*
    ---- scan callback ----
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {

        // Batched results are forwarded one by one as CALLBACK_TYPE_ALL_MATCHES, so each one
        // becomes a FOUND result.
        override fun onBatchScanResults(results: List<ScanResult>?) {
            super.onBatchScanResults(results)
            results?.forEach {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, it)
            }
        }

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // Only SCAN_FAILED_FEATURE_UNSUPPORTED seen while retryPending is false leads to
            // refreshScanning after one minute. Every other code, and any later
            // feature-unsupported failure, reaches the job callback as a GattException that
            // carries the code.
            if (errorCode == ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED && !retryPending) {
                // Retry once without a report delay
                settingsBuilder.setReportDelay(0)
                retryPending = true
                refreshScanning(1.minutes)
            } else {
                resultCallback?.onError(GattException("Errors while scanning with code: $errorCode"))
            }
        }

        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            // A null result is ignored. Only CALLBACK_TYPE_MATCH_LOST maps to LOST; first-match
            // and all-matches callbacks map to FOUND.
            result ?: return
            val type =  if (callbackType == ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                ScanResultType.LOST
            } else {
                ScanResultType.FOUND
            }
            // Each result is wrapped in a BleScanDevice built with the application context and
            // this scanner.
            resultCallback?.onScanResult(
                ScanResultInfo(
                    type,
                    BleScanDevice(context.applicationContext,result,
                        this@BleScanner))
            )
        }
    }

    /**
     * Checks run in a fixed order and the first failure throws: LE support, adapter enabled,
     * scanner present, location services on, then location permissions. For example, an enabled
     * adapter with location turned off throws LocationServicesException, and permissions are never
     * checked.
     */
    override fun prepare() {
        super.prepare()
        if (!isBluetoothLeSupported()) {
            throw BluetoothNotSupportedException(
                context.getString(R.string.bluetooth_not_supported)
            )
        } else if (!isEnabled()) {
            throw BluetoothNotInitializedException(
                context
                    .getString(R.string.enable_bluetooth_message)
            )
        } else if (leScanner == null) {
            throw BluetoothNotSupportedException(
                context.getString(R.string.bluetooth_not_supported)
            )
        } else if (! isLocationEnabled()) {
            throw LocationServicesException(
                context.getString(R.string.location_services_enabled_message)
            )
        } else if (! hasLocationPermissions()) {
            throw MissingPermissionsException(
                context
                    .getString(R.string.required_scanner_permissions_message)
            )
        }
    }

    companion object {

        private val tag = BleScanner::class.java.simpleName

        /**
         * Exposes the same array that hasLocationPermissions checks, so callers can request
         * exactly those permissions.
         */
        val permissions: Array<String>
            get() = requiredPermissions

        private val requiredPermissions = arrayOf(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        );

    }
}
