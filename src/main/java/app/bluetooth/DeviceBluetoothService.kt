/*
 * Manages one GATT connection to a device given by its address, and is itself the
 * BluetoothGattCallback for that connection. Public operations (discovery, reads, writes, MTU,
 * notifications, priority) run one at a time through awaitSlotForGATT, which holds a mutex, checks
 * the link and counts consecutive failures. Each operation starts a platform call through
 * retryWithDefaults, then waits on a CompletableDeferred that the matching callback completes;
 * pending reads and writes are keyed by characteristic UUID string. Every disconnect path, whether
 * requested, reported by the stack or raised as DeadObjectException, ends in
 * executeDisconnectTasks, which fails pending deferreds, notifies the listener and closes the
 * GATT.
 */
package app.bluetooth

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Build
import android.os.DeadObjectException
import com.microsoft.appcenter.analytics.Analytics
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import app.address.MacAddress
import app.collections.sync.SyncReadOnlyList
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import app.error.handling.isIgnorable
import app.events.AndroidPlatform
import app.util.toCommonUuid
import ble.exception.SimpleException
import ble.exception.gatt.BluetoothNotConnectedException
import ble.exception.gatt.CharacteristicCodeException
import ble.exception.gatt.CharacteristicException
import ble.exception.gatt.GattDisconnectException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import ble.exception.gatt.GattException
import java.io.Closeable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * With connectNow true the constructor connects at once; createForAllDevices passes false, so no
 * GATT is opened until connect is called.
 */
class DeviceBluetoothService(private val context: Context, bleDeviceAddress: String, var callback: BleDeviceListener? = null, autoConnect: Boolean = false, connectNow: Boolean = true)
    : BluetoothGattCallback() {

    //region fields
    private val operationMutex = Mutex()
    private val bleDevice: BluetoothDevice
    private val bluetoothAdapter: BluetoothAdapter

    /**
     * Compared in onMtuChanged against the reported size, and cleared there after every result.
     */
    private var pendingMtu: Int? = null
    /**
     * Non-null from connect until closeGatt. disconnectedError and checkConnected treat null as
     * disconnected, and several callbacks return early while it is null.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    /**
     * Holds BluetoothProfile state constants; onConnectionStateChange ignores any report that
     * repeats the stored state.
     */
    private var connectionState: Int = BluetoothProfile.STATE_DISCONNECTED
    /**
     * Set by disconnectAndClose and cleared by a fresh connect; while it is null, disconnects
     * nobody asked for are reported as DEVICE_INITIATED.
     */
    private var disconnectReason: DisconnectReason? = null
    /**
     * Counts consecutive failed operations in awaitSlotForGATT; any success resets it to zero.
     */
    private var retryCount = 0
    private var rssi = -1
    /**
     * 23 is the default ATT MTU, kept until onMtuChanged reports another size.
     */
    private var mtu = 23
    /**
     * The wait for read, write and MTU responses: backoffFactor, which is 2 seconds.
     */
    private var responseTimeout = backoffFactor
    /**
     * Completed by onMtuChanged and then cleared; requestMtu installs a new one inside the GATT
     * slot, so only one MTU request waits at a time.
     */
    private var mtuDeferred: CompletableDeferred<Int>? = null

    /**
     * Tasks needed for executed after successful connection / disconnection / discover services
     */
    private var connectDeferred: CompletableDeferred<Int>? = null
    /**
     * Completed or failed by onReadRemoteRssi, then cleared.
     */
    private var rssiDeferred: CompletableDeferred<Int>? = null
    /**
     * Completed by onServicesDiscovered on success. connect and discoverServices replace it only
     * once it is no longer active, so everyone waiting on an unfinished discovery shares one
     * deferred.
     */
    private var discoveryPromise = CompletableDeferred<Unit>()

    /**
     * One pending deferred per characteristic UUID string; getDeferred installs entries, and the
     * read and write callbacks complete and remove them.
     */
    private val characteristicReads = hashMapOf<String, CompletableDeferred<ByteArray>>()
    private val characteristicWrites = hashMapOf<String, CompletableDeferred<Unit>>()
    /**
     * Timestamped log lines; logMessage keeps only the last 100, and logs joins them.
     */
    private val logBuffer: SyncReadOnlyList<String> = SyncReadOnlyList()
    /**
     * Sets of listeners per UUID string; onCharacteristicChanged invokes them after the general
     * callback.
     */
    private val notificationListeners = hashMapOf<String, MutableSet<(BluetoothGatt, BluetoothGattCharacteristic) -> Unit>>()
    //endregion

    companion object {
        private val TAG: String = DeviceBluetoothService::class.java.simpleName
        // retryWithDefaults takes its retry count from backoffBase divided by defaultTimeout, and
        // waits defaultTimeout between attempts.
        val defaultTimeout: Duration = 80.milliseconds
        val backoffBase: Duration = 2.5.seconds
        val backoffMax: Duration = 3.0.seconds
        private val backoffFactor: Duration = 2.0.seconds
        private val minDelay: Duration = 1.0.seconds
        private val retryDelay: Duration = 2.5.seconds

        fun createForAllDevices(context: Context): List<DeviceBluetoothService> {
            // Creates one service per paired device, without connecting.
            return AndroidPlatform.devicePairingManager.pairedDevices.map {
                DeviceBluetoothService(context, it.toString(), null, false, false)
            }
        }
    }

    //region internal operations

    init {
        // The adapter and remote device are resolved once here; getRemoteDevice requires a valid
        // Bluetooth address string.
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter
        bleDevice = bluetoothAdapter.getRemoteDevice(bleDeviceAddress)
        if (connectNow) {
            connect(autoConnect)
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun logMessage(message: String) {
        // Logged under the tag plus this instance's hash code so that several services can be told
        // apart; the buffered copy carries a GMT timestamp.
        PlatformLogger.info(TAG + hashCode(), message)
        val dateFormat: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy HH:mm:ss")
        dateFormat.timeZone = TimeZone.getTimeZone("GMT")
        logBuffer.addLocked("[${dateFormat.format(Date())} GMT] $message")
        logBuffer.trimTo(100)
    }

    /**
     * A successful read completes and removes the waiting deferred. A failed status completes it
     * exceptionally but leaves the map entry, which getDeferred replaces on the next read.
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicRead(gatt, characteristic, status)

        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicRead(characteristic)
            } else {
                characteristicReads[characteristic.uuid.toString()]?.completeExceptionally(CharacteristicCodeException(status, characteristic.uuid.toCommonUuid(), "Read failed"))
                Platform.analytics.trackEvent("BLE_READ_FAILED", mapOf(
                        "char" to characteristic.uuid.toString(),
                        "status" to status.toString()))
            }
        } catch (t: Throwable) {
            callback?.onError(t)
        }
    }

    /**
     * A successful write completes and removes the waiting deferred; a failed status completes it
     * exceptionally with that status and leaves the entry for getDeferred to replace.
     */
    override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)

        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                handleCharacteristicWrite(characteristic)
            } else {
                characteristicWrites[characteristic.uuid.toString()]?.completeExceptionally(CharacteristicCodeException(status, characteristic.uuid.toCommonUuid(), "Write failed"))
                Platform.analytics.trackEvent("BLE_WRITE_FAILED", mapOf(
                        "char" to characteristic.uuid.toString(),
                        "status" to status.toString()))
            }
        } catch (t: Throwable) {
            callback?.onError(t)
        }
    }

    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        // Notifications are ignored once the GATT has been closed.
        if (bluetoothGatt == null) return
        try {
            val task = characteristicReads[characteristic.uuid.toString()]

            // A read entry that has already finished is dropped here, so a notification also
            // clears stale read state for its UUID; an active entry stays for its own read
            // callback.
            if (task?.isActive != true) {
                characteristicReads.remove(characteristic.uuid.toString())
            }

            callback?.onCharacteristicChanged(gatt, characteristic)
            notificationListeners[characteristic.uuid.toString()]?.forEach { listener ->
                listener.invoke(gatt, characteristic)
            }
        } catch (t: Throwable) {
            callback?.onError(t)
        }
    }


    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        try {
            if (bluetoothGatt == null) return
            // Duplicate state reports are dropped, so the side effects below run once per real
            // transition.
            if (connectionState == newState) return
            logMessage("New State of Bluetooth: $newState from old state: $connectionState with status $status")

            connectionState = newState
            callback?.onConnectionStateChange(gatt, status, newState)

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logMessage("Connected")
                // Discovery starts on every new connection; it depends on connectionState having
                // been set to CONNECTED above, because discoverServices does nothing while isReady
                // is false.
                discoverServices()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // On API 26 and above, both the 1M and 2M PHY are preferred for sending and
                    // receiving.
                    bluetoothGatt!!.setPreferredPhy(
                            BluetoothDevice.PHY_LE_1M_MASK or BluetoothDevice.PHY_LE_2M_MASK,
                            BluetoothDevice.PHY_LE_1M_MASK or BluetoothDevice.PHY_LE_2M_MASK,
                            BluetoothDevice.PHY_OPTION_S8
                    )
                }
                callback?.onConnected()
                return
            }
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                try {
                    val finalDisconnectReason: DisconnectReason
                    // An inactive connectDeferred means no disconnectAndClose is waiting, so the
                    // link dropped without a request: the device is unpaired and all pending work
                    // fails here. Otherwise the waiting disconnectAndClose receives the status and
                    // runs the cleanup itself.
                    if (connectDeferred?.isActive != true) {
                        unpair()
                        // Connection lost without a disconnect request
                        executeDisconnectTasks(disconnectReason ?: DisconnectReason.DEVICE_INITIATED, status)
                        finalDisconnectReason = disconnectReason ?: DisconnectReason.DEVICE_INITIATED
                    } else {
                        connectDeferred?.complete(status)
                        finalDisconnectReason = disconnectReason ?: DisconnectReason.USER_INITIATED
                    }

                    // The two timeout statuses named here also reset the platform file store.
                    if (status == 0x22 /* LMP response timeout */
                        || status == 8 /* connection timeout */
                    ) {
                        AndroidPlatform.instance.fileStore.reset()
                    }
                    // servicesDiscovered is true once discoveryPromise has finished, whether it
                    // succeeded or failed.
                    Platform.analytics.trackEvent(
                        "BLE_DISCONNECTED", mapOf(
                            "status" to status.toString(),
                            "newState" to newState.toString(),
                            "reason" to finalDisconnectReason.toString(),
                            "servicesDiscovered" to (!discoveryPromise.isActive).toString(),
                            "timeoutOccurred" to (connectionState == BluetoothProfile.STATE_DISCONNECTED).toString()
                        )
                    )
                } finally {
                    // The GATT is closed even if reporting throws; connectionState is already
                    // DISCONNECTED at this point, so closeGatt's connected check passes.
                    closeGatt()
                }
            }
        } catch (t:Throwable) {
            t.printStackTrace()
            callback?.onError(t)
        }
    }

    override fun onMtuChanged(gatt: BluetoothGatt?, newMtu: Int, status: Int) {
        super.onMtuChanged(gatt, newMtu, status)
        try {
            // A non-success status still counts as success when the current MTU or the pending one
            // equals the reported size. For example, mtu 185 with newMtu 185 and an error status
            // completes the request with 185.
            var statusError = status != BluetoothGatt.GATT_SUCCESS

            if (statusError) {
                if (getMtu() == newMtu || getMtu() == pendingMtu) {
                    statusError = false
                }
            }

            if (!statusError) {
                mtu = newMtu
                pendingMtu = null
                logMessage("MTU updated to $newMtu")
                mtuDeferred?.complete(mtu)
                mtuDeferred = null
            } else {
                pendingMtu = null
                mtuDeferred?.completeExceptionally(CharacteristicCodeException(status, null, "MTU not updated due to $status"))
                Analytics.trackEvent("MTU_UPDATE_FAILED", mapOf("mtu" to newMtu.toString(), "status" to status.toString()))
                logMessage("BLE MTU update failed due to $status")
                mtuDeferred = null
            }
        } catch (t:Throwable) {
            callback?.onError(t)
        }
    }

    override fun onPhyUpdate(gatt: BluetoothGatt?, txPhy: Int, rxPhy: Int, status: Int) {
        super.onPhyUpdate(gatt, txPhy, rxPhy, status)

        val statusText = if (status == BluetoothGatt.GATT_SUCCESS) "Phy Updated to TX " else "Failed Phy Update to TX "

        PlatformLogger.info(TAG, statusText + txPhy + ", RX " + rxPhy + ", status: " + status)
        Platform.analytics.trackEvent("BLE_PHY_UPDATED", mapOf(
                "txPhy" to txPhy.toString(),
                "rxPhy" to rxPhy.toString(),
                "status" to status.toString()))
    }

    override fun onReadRemoteRssi(gatt: BluetoothGatt?, rssiValue: Int, status: Int) {
        super.onReadRemoteRssi(gatt, rssiValue, status)
        try {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                PlatformLogger.info(TAG, "Got RSSI $rssiValue")
                rssi = rssiValue
                rssiDeferred?.complete(rssiValue)
            } else {
                rssiDeferred?.completeExceptionally(CharacteristicCodeException(status, null, "RSSI not read due to $status"))
                Analytics.trackEvent("REQUEST_RSSI_FAILED", mapOf("rssi" to rssiValue.toString(), "status" to status.toString()))
                logMessage("RSSI read failed due to $status")
            }
            // Cleared in both cases, so the next RSSI request starts fresh.
            rssiDeferred = null
        } catch (t:Throwable) {
            callback?.onError(t)
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        try {
            // Only success completes discoveryPromise. A failed status is only logged, and waiters
            // stay pending until a later discovery succeeds or a disconnect fails them through
            // failPending.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                logMessage("Services discovered")
                discoveryPromise.complete(Unit)
            } else {
                logMessage("onServicesDiscovered received: $status")
            }
        } catch (t:Throwable) {
            callback?.onError(t)
        }
    }
    /**
     * Method that returns a reason why this is disconnected, null if connected
     */
    fun disconnectedError(): GattDisconnectException? {
        // Reports code 0 and the stored reason, or DEVICE_INITIATED when no reason was set.
        return if (bluetoothGatt == null)
            GattDisconnectException(0, disconnectReason ?: DisconnectReason.DEVICE_INITIATED, "Already disconnected")
        else
            null
    }

    private fun setBluetoothGatt(gatt: BluetoothGatt?) {
        bluetoothGatt = gatt
        if (gatt == null) {
            logMessage("mBluetoothGatt Nulled")
        }
    }

    private fun handleCharacteristicRead(characteristic: BluetoothGattCharacteristic) {
        val value = characteristic.value
        // A null or empty value completes the read with an empty array, never with null.
        if (value != null && value.isNotEmpty()) {
            characteristicReads[characteristic.uuid.toString()]?.complete(value)
        } else {
            characteristicReads[characteristic.uuid.toString()]?.complete(ByteArray(0))
        }
        characteristicReads.remove(characteristic.uuid.toString())
    }

    private fun handleCharacteristicWrite(characteristic: BluetoothGattCharacteristic) {
        characteristicWrites[characteristic.uuid.toString()]?.complete(Unit)
        characteristicWrites.remove(characteristic.uuid.toString())
    }

    /**
     * Cleans up the connection: fails pending operations, notifies the callback
     * and closes the GATT.
     */
    private fun executeDisconnectTasks(reason: DisconnectReason, status: Int) {
        // The state is forced to DISCONNECTED first, so closeGatt below does not throw.
        connectionState = BluetoothProfile.STATE_DISCONNECTED
        logMessage("executeDisconnectTasks")

        // Pending work is failed with a message that says whether services had been discovered;
        // errors raised while doing so go to the listener's onError.
        Task<Unit> {
            val message = if (discoveryPromise.isActive) {
                "Disconnected before getting service due to "
            } else {
                "Disconnected because of "
            }
            failPending(GattDisconnectException(status, reason, message + reason))
        }.catch { error -> callback?.onError(error) }

        try {
            // A throwing onClosed is routed to onError, so closeGatt still runs.
            callback?.onClosed(reason)
        } catch (e: Throwable) {
            callback?.onError(e)
        }
        closeGatt()
    }

    private fun closeGatt() {
        // Closing while CONNECTED is refused; every caller sets another state before calling this.
        if (connectionState == BluetoothProfile.STATE_CONNECTED) throw SimpleException("Bluetooth Service needs to disconnectAndClose before closing.")
        logMessage("Close bluetoothGatt")

        bluetoothGatt?.close()
        this.setBluetoothGatt(null)

        unpair()

        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val supportedProfiles = BluetoothProfile.GATT

        // The number of GATT-connected devices is only logged.
        val connectedDevices = bluetoothManager.getConnectedDevices(supportedProfiles)
        logMessage("Devices connected: ${connectedDevices.size}")
    }
    //endregion

    /**
     * Requests pairing with the device
     */
    fun createBond(): Task<Unit> {
        logMessage("Creating bond...")
        // The outcome of pairing, success or error, is logged.
        return AndroidPlatform.devicePairingManager.pairAsync(MacAddress(bleDevice.address))
                .then { logMessage("Bond created") }
                .catch { logMessage("Bond not created due to error $it") }
    }

    /**
     * Requests a disconnect and closes the connection
     */
    fun disconnectAndClose(reason: DisconnectReason = DisconnectReason.USER_INITIATED): Task<Unit> {
        return Task {
            // With no open GATT, only the bond is removed.
            if (bluetoothGatt == null) {
                unpair().await()
                return@Task
            }
            var error: Throwable? = null
            val status = try {
                disconnectReason = reason
                // While connected or connecting, the state moves to DISCONNECTING and a fresh
                // connectDeferred is armed for onConnectionStateChange to complete. A device that
                // is only bonded or bonding is just unpaired, and any other state returns without
                // cleanup.
                when {
                    connectionState == BluetoothProfile.STATE_CONNECTED || connectionState == BluetoothProfile.STATE_CONNECTING -> {
                        connectionState = BluetoothProfile.STATE_DISCONNECTING
                        connectDeferred = CompletableDeferred()
                        unpair().await()
                    }
                    // Unbond if bonded but not connected
                    bleDevice.bondState == BluetoothDevice.BOND_BONDED || bleDevice.bondState == BluetoothDevice.BOND_BONDING -> {
                        unpair().await()
                        return@Task
                    }
                    else -> return@Task
                }

                bluetoothGatt?.disconnect()

                logMessage("Closing connection")
                // Clears the stack's cached services through the non-public refresh method, which
                // is reached by reflection.
                refreshGattCache()
                // Waits up to backoffMax (3 seconds) for the disconnect callback's status. A
                // timeout or any other error yields status 9999, and executeDisconnectTasks below
                // still runs.
                Task(connectDeferred!!).timeout(backoffMax).await()
            } catch (t: Throwable) {
                error = t
                9999
            }

            connectionState = BluetoothProfile.STATE_DISCONNECTED
            executeDisconnectTasks(reason, status)
            // After cleanup, only errors that are not marked ignorable are rethrown.
            if (error != null && !error.isIgnorable)
                throw error
        }
    }

    /**
     * Starts a transaction to discover all available Gatt sub Services and Characteristics;
     * the resulting task completes once the discoveryPromise is completed.
     * A new discoveryPromise is only created if the current one is no longer active.
     */
    fun discoverServices(): Task<Unit> = Task {
        awaitSlotForGATT {
            // When not ready, the task ends without error and without waiting for discovery.
            if (!isReady) return@awaitSlotForGATT

            if (!discoveryPromise.isActive) {
                discoveryPromise = CompletableDeferred()
            }

            logMessage("Discover services")

            if (isReady && !discoveryPromise.isCompleted) {
                logMessage("Start discover services")
                retryWithDefaults(signal) {
                    // This block never throws, so retryWithDefaults does not repeat it; a false
                    // return from the platform fails the promise instead.
                    if (bluetoothGatt?.discoverServices() == false) {
                        discoveryPromise.completeExceptionally(GattException("Could not start discovering" + " services"))
                    }
                }
            }
            // The wait happens inside the GATT slot, so other operations queue until discovery
            // finishes or fails.
            Task(discoveryPromise).await()
        }
    }

    fun getBluetoothDevice(): BluetoothDevice {
        return bleDevice
    }

    fun getResponseTimeout(): Duration {
        return responseTimeout
    }

    fun getMtu(): Int {
        return mtu
    }

    /**
     * Waits for an unfinished deferred under the same key and ignores its outcome, then installs
     * and returns a new one. Callers hold the GATT slot, so only one new entry per key is created
     * at a time.
     */
    internal suspend fun <T> getDeferred(map: HashMap<String, CompletableDeferred<T>>, key: String): CompletableDeferred<T> {
        val current = map[key]
        if (current != null && current.isActive) {
            // If current isn't finished, leave pending operations to resolve.
            try {
                current.await()
            } catch (t: Throwable) {
                // Can be ignored
            }
        }

        val n = CompletableDeferred<T>()
        map[key] = n
        return n
    }

    fun getDisconnectReason(): DisconnectReason? {
        return disconnectReason
    }

    val logs: String get() = logBuffer.join("\n")

    /**
     * Throws if there is no GATT; otherwise it waits for discovery, then checks the connection
     * again, because the link may have dropped in the meantime.
     */
    val supportedGattServices: Task<List<BluetoothGattService>> get() = Task {
        if (bluetoothGatt == null) throw BluetoothNotConnectedException("Want to send discover services")
        logMessage("Waiting for discovery promise")
        Task(discoveryPromise).join()

        logMessage("Return services")
        checkConnected()
        bluetoothGatt!!.services
    }

    val isBonded: Boolean get() {
        return bleDevice.bondState == BluetoothDevice.BOND_BONDED
    }

    fun isNotifiable(pChar: BluetoothGattCharacteristic): Boolean {
        return pChar.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY > 0
    }

    fun isReadable(pChar: BluetoothGattCharacteristic): Boolean {
        return pChar.properties and BluetoothGattCharacteristic.PROPERTY_READ != 0
    }

    fun isWritable(pChar: BluetoothGattCharacteristic): Boolean {
        // Either write property qualifies, with or without response.
        return pChar.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
    }

    val isReady: Boolean get() {
        return connectionState == BluetoothProfile.STATE_CONNECTED && bluetoothGatt != null
    }

    /**
     * Listeners are kept per UUID string; the returned Closeable removes only this listener.
     */
    fun addNotificationListener(char: BluetoothGattCharacteristic, listener: (BluetoothGatt, BluetoothGattCharacteristic) -> Unit): Closeable {
        if (notificationListeners[char.uuid.toString()] == null) {
            notificationListeners[char.uuid.toString()] = mutableSetOf()
        }
        notificationListeners[char.uuid.toString()]!!.add(listener)

        return object: Closeable {
            override fun close() {
                notificationListeners[char.uuid.toString()]!!.remove(listener)
            }
        }
    }

    fun readCharacteristic(characteristic: BluetoothGattCharacteristic): Task<ByteArray> = Task {
        // Connection and readability are checked before taking the GATT slot, so these failures do
        // not queue.
        if (!isReady) throw BluetoothNotConnectedException("Want to read from ${characteristic.uuid}")
        if (!isReadable(characteristic)) throw CharacteristicException(characteristic.uuid.toCommonUuid(), "Characteristic ${characteristic.uuid} is not readable.")
        awaitSlotForGATT {
            val task = getDeferred(characteristicReads, characteristic.uuid.toString())
            try {
                // A false return from readCharacteristic throws, which makes retryWithDefaults try
                // the request again.
                val retries = retryWithDefaults(signal) {
                    if (!bluetoothGatt!!.readCharacteristic(characteristic)) {
                        logMessage("Could not read characteristic ${characteristic.uuid}")
                        throw CharacteristicCodeException(-1, characteristic.uuid.toCommonUuid(), "Reading value failed")
                    }
                }
                if (retries > 0) {
                    logMessage("Successfully read characteristic ${characteristic.uuid}")
                }
                // The read completes from onCharacteristicRead. It times out after
                // getResponseTimeout() (2 s) and is cancelled along with this task.
                Task(task).timeout(getResponseTimeout()).cancelWith(this@Task).await()
            } catch (t: Throwable) {
                // Any failure, including the timeout, also fails the stored deferred, so the next
                // getDeferred for this UUID does not wait on it.
                task.completeExceptionally(t)
                throw t
            }
        }
    }

    suspend fun requestHighPriority(): Boolean? {
        // Applies only on API 23 and above with an initialized file store; returns null when the
        // GATT is gone and false when these conditions are not met.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && AndroidPlatform.instance.fileStore.isInitialized) {
            return awaitSlotForGATT { bluetoothGatt?.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH) }
        }
        return false
    }

    fun requestMtu(size: Int): Task<Int> = Task {
        awaitSlotForGATT {
            // The deferred is installed before the request so that onMtuChanged can complete it.
            val deferred = CompletableDeferred<Int>()
            mtuDeferred = deferred
            retryWithDefaults(signal) {
                bluetoothGatt!!.requestMtu(size)
            }
            // Waits up to getResponseTimeout() (2 s) for onMtuChanged.
            Task(deferred).timeout(getResponseTimeout()).await()
        }
    }

    /**
     * Runs [block], retrying after failures with [delay] in between until more than [maxCount]
     * retries failed. Returns the number of retries that were needed.
     */
    internal suspend fun retry(maxCount: Int, delay: Duration, signal: CancelSignal, block: suspend () -> Unit): Int {
        // count is the number of retries so far. An attempt that fails while count is already
        // above maxCount is rethrown, so up to maxCount + 2 attempts run. Cancellation or a lost
        // connection ends the loop early.
        var count = 0
        while (true) {
            try {
                block()
                return count
            } catch (t: Throwable) {
                signal.throwIfCancelled()
                if (count > maxCount) throw t
                count++
                checkConnected()
                Task.delay(delay).cancelOn(signal).await()
                checkConnected()
            }
        }
    }

    internal suspend fun retryWithDefaults(signal: CancelSignal, block: suspend () -> Unit): Int {
        // 2.5 s divided by 80 ms gives 31, so a block runs up to 33 times, with 80 ms between
        // attempts: about 2.6 seconds of waiting in total.
        return retry((backoffBase / defaultTimeout).toInt(), defaultTimeout, signal, block)
    }

    /**
     * Requests the Bluetooth notification state to enable/disable
     */
    fun setNotification(characteristic: BluetoothGattCharacteristic, enable: Boolean, indicate: Boolean = true): Task<Unit> = Task {
        awaitSlotForGATT {
            val gatt = bluetoothGatt!!
            // Enables local delivery first, then writes the client configuration descriptor;
            // indications are requested unless enable or indicate is false. Nothing is written if
            // the characteristic lacks that descriptor, and the task does not wait for the
            // descriptor write callback.
            gatt.setCharacteristicNotification(characteristic, enable)
            // Client characteristic configuration descriptor
            val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            if (descriptor != null) {
                descriptor.value = when {
                    !enable -> BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                    indicate -> BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    else -> BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                }
                gatt.writeDescriptor(descriptor)
            }
        }
    }

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, characteristicValue: ByteArray): Task<Unit> = Task {
        if (!isReady) {
            // The value is decoded as text only to build the message.
            val exceptionReasonString ="Want to send ${String(characteristicValue)} to ${characteristic.uuid}"

            throw BluetoothNotConnectedException(exceptionReasonString)
        }

        // Check if characteristic supports write(s)
        if (!isWritable(characteristic)) {
            val exceptionReason =
                "Characteristic ${characteristic.uuid} is not writable. Want to send ${String(characteristicValue)} to ${characteristic.uuid}"

            throw CharacteristicException(characteristic.uuid.toCommonUuid(), exceptionReason)
        }

        awaitSlotForGATT {
            val task = getDeferred(characteristicWrites, characteristic.uuid.toString())
            try {
                retryWithDefaults(signal) {
                    // The value is set again before every attempt.
                    characteristic.value = characteristicValue
                    if (!bluetoothGatt!!.writeCharacteristic(characteristic)) {
                        throw CharacteristicCodeException(-1, characteristic.uuid.toCommonUuid(), "Writing value failed")
                    }
                }
                // Completes from onCharacteristicWrite, or fails after the 2-second response
                // timeout; it is also cancelled together with this task.
                Task(task).timeout(getResponseTimeout()).cancelWith(this@Task).await()
            } catch (t: Throwable) {
                task.completeExceptionally(t)
                throw t
            }
        }
    }

    /**
     * Runs [block] exclusively on the GATT while connected
     */
    internal suspend fun <T> awaitSlotForGATT(block: suspend () -> T): T {
        try {
            // The mutex serializes all operations. The connection is checked after the lock is
            // acquired, because it may have dropped while waiting.
            return operationMutex.withLock {
                checkConnected()
                try {
                    val result = block()
                    retryCount = 0
                    result
                } catch (t: Throwable) {
                    // Too many consecutive failures: treat the device as timed out
                    if (retryCount == 6) {
                        // When the six operations before this one all failed, this seventh failure
                        // also requests a disconnect with DEVICE_TIMEOUT; the error is still
                        // rethrown.
                        disconnectAndClose(DisconnectReason.DEVICE_TIMEOUT)
                    }
                    retryCount++
                    throw t
                }
            }
        } catch (e: DeadObjectException) {
            // The GATT binder died: treat it as a disconnect
            connectionState = BluetoothProfile.STATE_DISCONNECTED
            disconnectReason = disconnectReason ?: DisconnectReason.DEVICE_INITIATED
            connectDeferred = CompletableDeferred()
            // Nulling the GATT makes later checkConnected calls fail. Pending work is then failed
            // with status -1, and the caller receives a GattDisconnectException.
            setBluetoothGatt(null)
            executeDisconnectTasks(disconnectReason ?: DisconnectReason.DEVICE_INITIATED, -1)
            throw GattDisconnectException(0, disconnectReason ?: DisconnectReason.DEVICE_INITIATED, "Disconnected because of GATT lost")
        }
    }

    fun connect(autoConnect: Boolean = false) {
        // An existing GATT is reused by reconnecting it. Otherwise a new GATT is opened with this
        // object as its callback, after clearing the reason and replacing a finished discovery
        // promise.
        if (bluetoothGatt != null) { // Connect with existing gatt
            logMessage("Trying to create a new connection.")
            connectionState = BluetoothProfile.STATE_CONNECTING
            bluetoothGatt?.connect()
        } else {
            if (!discoveryPromise.isActive) {
                logMessage("reset service discovery promise")
                discoveryPromise = CompletableDeferred()
            }
            disconnectReason = null // For a fresh new connection attempt this should be null
            setBluetoothGatt(bleDevice.connectGatt(context, autoConnect, this))
            logMessage("Trying to create a new connection.")
            connectionState = BluetoothProfile.STATE_CONNECTING
        }
    }

    private fun refreshGattCache() {
        // Refresh the cache
        try {
            val refresh = bluetoothGatt?.javaClass?.getMethod("refresh")
            if (bluetoothGatt != null && refresh != null) {
                refresh.invoke(bluetoothGatt)
            }
        } catch (t: Exception) {
            // Reflection failures are reported to the listener, not thrown.
            callback?.onError(t)
        }
    }

    /**
     * Used to make sure every closed listener gets failed
     */
    private fun failPending(e: Exception) {
        // Only active deferreds are failed, then the read and write maps are emptied.
        if (discoveryPromise.isActive) discoveryPromise.completeExceptionally(e)
        val l = mtuDeferred
        if (l?.isActive == true) mtuDeferred?.completeExceptionally(e)
        characteristicReads.forEach { (_, task) -> if (task.isActive) task.completeExceptionally(e) }
        characteristicWrites.forEach { (_, task) -> if (task.isActive) task.completeExceptionally(e) }
        characteristicReads.clear()
        characteristicWrites.clear()
    }

    private fun checkConnected() {
        disconnectedError()?.let {
            throw it
        }
    }

    fun unpair(): Task<Unit> {
        logMessage("Unpairing...")
        // The outcome of unpairing, success or error, is logged.
        return AndroidPlatform.devicePairingManager.unpairAsync(MacAddress(bleDevice.address))
                .then { logMessage("Unpair success") }
                .catch { error -> logMessage("Failed to unpair due to $error") }
    }
}
