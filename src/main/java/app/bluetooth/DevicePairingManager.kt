/*
 * Tracks which Bluetooth devices the app treats as paired, drives the Android system bond to
 * match, and keeps the paired set in shared preferences. The manager wraps each MAC address in a
 * PairableDevice stored in a map. Pair and unpair requests on that wrapper are serialized by a
 * per-device mutex, and each one polls the device's bondState until it settles or a timeout
 * passes. Every change to a paired flag rewrites the stored comma-separated address list, which
 * the constructor reads back to restore those devices as paired.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothDevice.BOND_BONDED
import android.bluetooth.BluetoothDevice.BOND_BONDING
import android.bluetooth.BluetoothDevice.BOND_NONE
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import app.address.MacAddress
import app.collections.sync.SyncReadOnlyList
import app.coroutine.bridge.Task
import ble.exception.gatt.GattException
import com.belrivio.core.shared.platform.PlatformLogger
import com.soywiz.klock.milliseconds
import com.soywiz.klock.seconds
import kotlinx.coroutines.sync.Mutex
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlin.math.ceil

class DevicePairingManager(context: Context) {

    companion object PairingSettings {
        val logTag: String = DevicePairingManager::class.simpleName!!
        val pollInterval = 20.milliseconds
        val settleDelay = 500.milliseconds
        /**
         * Polling divides bondTimeout by pollInterval, so each wait loop runs ceil(5 s / 20 ms) =
         * 250 times at most.
         */
        val bondTimeout = 5.seconds
    }

    /**
     * Holds the app-level paired flag for one device next to its system bond. It is an inner class
     * so setPaired and log can reach the manager's preferences and log buffer.
     */
    inner class PairableDevice(val device: BluetoothDevice, paired: Boolean = false) {
        private val mutex: Mutex = Mutex()
        private var pairTask: Task<Unit>? = null
        private var unpairTask: Task<Unit>? = null

        /**
         * A device already bonded at the system level starts out paired, even when the caller
         * passes false.
         */
        private var _paired: Boolean = paired || device.bondState == BOND_BONDED
        val paired: Boolean
            get() {
                return _paired
            }

        /**
         * Each call rewrites the whole persisted list from the manager's map, including when the
         * value does not change.
         */
        fun setPaired(paired: Boolean) {
            _paired = paired
            savePairedDevicesInternal()
        }

        fun log(text: String) {
            appendLog("[${device.address}] $text")
        }

        /**
         * On return the device is system-bonded and flagged paired, or the task has failed and the
         * bond has been removed. A device that is already bonded only gets its flag set.
         */
        fun pairAsync(): Task<Unit> = Task { task ->
            // Prevent pairing multiple times
            if (pairTask != null) {
                // Callers arriving while a pair is in flight share its result instead of queuing a
                // second bond request. This check happens before the mutex is taken.
                return@Task pairTask!!.await()
            }
            mutex.lock()
            try {
                pairTask = task
                log("Create bond called for device ${device.address}")
                // A bond stuck in BOND_BONDING is removed first so that createBond below starts
                // from BOND_NONE.
                if (device.bondState == BOND_BONDING) {
                    log("Unpairing first...")
                    unpairInternal(task)
                }

                // The flag is set and persisted before the bond exists. The catch block clears it
                // again if bonding fails.
                setPaired(true)
                // Only create a bond if the device has none yet
                if (device.bondState == BOND_NONE) {
                    log("Creating bond...")
                    if (!device.createBond()) {
                        throw GattException("Could not pair device")
                    }
                    // With the defaults this is (250 / 2).toInt() = 125, so the second createBond
                    // is sent in the middle of the 250 polls.
                    val halfwayAttempt = ((PairingSettings.bondTimeout / PairingSettings.pollInterval) / 2).toInt()
                    for (attempt in 0 until ceil((PairingSettings.bondTimeout / PairingSettings.pollInterval)).toInt())  {
                        // The loop stops on any state other than NONE or BONDING, which normally
                        // means BOND_BONDED.
                        if (device.bondState != BOND_NONE && device.bondState != BOND_BONDING) break

                        // Wait before checking the bond state again
                        task.releaseToken()
                        Task.delay(PairingSettings.pollInterval)
                            .cancelWhen(task)
                            .await()
                        // Halfway through, request the bond once more
                        if (attempt == halfwayAttempt) {
                            device.createBond()
                        }
                    }


                    if (device.bondState != BOND_BONDED) {
                        throw GattException("Could not pair device")
                    }

                    // After the settle delay the bond state is checked a second time, so a bond
                    // that drops right after forming is also reported as a failure.
                    Task.delay(PairingSettings.settleDelay).cancelWhen(task).await()
                    if (device.bondState != BOND_BONDED) {
                        throw GattException("Could not pair device")
                    }
                    log("Bond created for device ${device.address}")
                }
            } catch (e: Throwable) {
                // Any failure, including cancellation of the delays, undoes the partial bond and
                // resets the flag. If unpairInternal throws here, its exception propagates in
                // place of e.
                unpairInternal(task)
                throw e
            } finally {
                pairTask = null
                mutex.unlock()
            }
        }

        /**
         * Removes the system bond and clears the paired flag under the same mutex that pairAsync
         * uses, so a pair and an unpair never overlap on one device.
         */
        fun unpairAsync(): Task<Unit> = Task { task ->
            // Prevent multiple unpair requests from running at the same time
            if (unpairTask != null) {
                PlatformLogger.info(PairingSettings.logTag, "Waiting for existing unpair Task")
                // This blocks the calling thread until the earlier unpair finishes. The current
                // task then runs its own unpair.
                unpairTask!!.awaitBlocking()
            }
            mutex.lock()
            try {
                unpairTask = task
                unpairInternal(task)
            } finally {
                unpairTask = null
                mutex.unlock()
            }
        }

        /**
         * The caller must hold the mutex. Every path ends in the finally block, which sets the
         * paired flag from the real bond state. Any error leaves this method as a GattException.
         */
        private suspend fun unpairInternal(task: Task<Unit>) {
            log("unpairDevice called for device ${device.address}")
            try {
                log("Trying to unpair")
                // Device not bonded? Just set paired to false and skip unpairing
                if (!_paired && device.bondState == BluetoothDevice.BOND_NONE) return

                // Remove the system bond
                BondRemover.removeBond(device)

                // Wait for unpaired state
                for (attempt in 0 until ceil((PairingSettings.bondTimeout / PairingSettings.pollInterval)).toInt())  {
                    // The loop exits once the state is neither BONDED nor BONDING. Until then
                    // removeBond is called again after each 20 ms wait.
                    if (device.bondState != BluetoothDevice.BOND_BONDED && device.bondState != BluetoothDevice.BOND_BONDING) break

                    // Wait for unpair to complete
                    task.releaseToken()
                    Task.delay(PairingSettings.pollInterval)
                        .cancelWhen(task)
                        .await()
                    BondRemover.removeBond(device)
                }

                if (device.bondState != BluetoothDevice.BOND_NONE) {
                    throw GattException("Could not unpair device ${device.address}")
                }

                // Wait a bit to ensure the device is unpaired
                task.releaseToken()
                Task.delay(PairingSettings.settleDelay)
                    .cancelWhen(task)
                    .await()
                if (device.bondState != BluetoothDevice.BOND_NONE) {
                    throw GattException("Could not unpair device ${device.address}")
                }

                log("Unpaired device ${device.address}")
            } catch (e: Throwable) {
                // Errors that are not GattException, cancellation among them, are wrapped so
                // callers only deal with GattException.
                if (e is GattException)
                    throw e
                else
                    throw GattException("Could not unpair device ${device.address} due to $e", e)
            } finally {
                // Sync the paired flag with the system bond state
                setPaired(device.bondState != BOND_NONE)
            }
        }
    }

    private val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
    private val bluetoothAdapter: BluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Keyed by MacAddress. Entries are added on load or on first request and are never removed.
     * Unpaired devices stay in the map with paired set to false.
     */
    private val devices = hashMapOf<MacAddress, PairableDevice>()

    val pairedDevices: List<MacAddress>
        get() {
            // This reflects the in-memory flags, not the live system bond state.
            return devices.filter { it.value.paired }.map { it.key }
        }

    init {
        // Load paired devices
        val loadedAddresses = preferences.getString("com.belrivio.core.android.ble.paired_devices","")
            .orEmpty()
            .split(',')
            .filter { it.isNotEmpty() }
        // Empty entries from the split are dropped. getRemoteDevice throws
        // IllegalArgumentException for a malformed address, which would make construction fail.
        for (deviceAddress in loadedAddresses) {
            val address = MacAddress(deviceAddress)
            val bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress)
            devices[address] = PairableDevice(bluetoothDevice, true)
        }
    }

    /**
     * Creates a wrapper on first use. The returned task completes when the device-level pairAsync
     * does.
     */
    fun pairAsync(device: MacAddress): Task<Unit> = Task {
        if (!devices.containsKey(device)) {
            val addressToCreate = device.address
            val bluetoothDevice = bluetoothAdapter.getRemoteDevice(addressToCreate)
            devices[device] = PairableDevice(bluetoothDevice)
        }
        devices[device]!!.pairAsync()
            .await()
    }

    /**
     * An unknown address still gets a wrapper, so unpairInternal can remove a system bond that the
     * app never recorded.
     */
    fun unpairAsync(device: MacAddress): Task<Unit> = Task {
        if (!devices.containsKey(device)) {
            val addressToCreate = device.address
            val bluetoothDevice = bluetoothAdapter.getRemoteDevice(addressToCreate)
            devices[device] = PairableDevice(bluetoothDevice, false)
        }
        devices[device]!!.unpairAsync()
            .await()
    }

    /**
     * The stored value holds the addresses of every device flagged paired, joined by commas.
     * apply() writes it asynchronously.
     */
    private fun savePairedDevicesInternal() {
            preferences.edit()
            .putString("com.belrivio.core.android.ble.paired_devices",
                devices
                    .filter { it.value.paired }
                    .map { it.value.device.address }
                    .joinToString(","))
            .apply()
    }

    private val logBuffer = SyncReadOnlyList<String>()
    private fun appendLog(text: String) {
        // The tag includes this manager's hashCode, so output from separate instances can be told
        // apart.
        PlatformLogger.info(PairingSettings.logTag + this.hashCode(), text)
        val dateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss")
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        // Each entry gets a GMT timestamp, and trimTo(100) is called after every append to limit
        // the buffer.
        logBuffer.addLocked("[${dateFormat.format(Date())} GMT] $text")
        logBuffer.trimTo(100)
    }
}
