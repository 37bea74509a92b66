/*
 * Wraps a connected BLE GATT device as a UART-style byte channel. The companion's findUartService
 * discovers services with retries, resolves the service and its characteristics by UUID, and
 * builds the instance. The instance's init takes over the device callback, checks characteristic
 * capabilities and starts the write loop. Payloads from send go into an unbounded queue that
 * workOnQueue drains in MTU-sized chunks over the write characteristic, pausing while modemOut has
 * signalled a block. Incoming notifications are routed by characteristic, and every callback is
 * also forwarded to the listener that was on the device before.
 */
package app.collections.sync

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import kotlin.time.Duration.Companion.seconds
import app.bluetooth.BleDeviceListener
import app.bluetooth.DeviceBluetoothService
import app.error.handling.handle
import app.util.toCommonUuid
import app.util.toJavaUuid
import app.coroutine.bridge.CancelSignal
import app.coroutine.bridge.Task
import ble.exception.NotAllowedException
import ble.exception.ServiceNotFoundException
import ble.exception.gatt.CharacteristicFailureException
import ble.exception.gatt.CharacteristicUnavailableException
import ble.exception.gatt.GattDisconnectException as DisconnectedException
import ble.exception.gatt.GattDisconnectException.DisconnectReason
import ble.exception.gatt.GattException
import app.mellanor.record.Payload
import app.uart.PendingWrite
import app.uart.UartListener
import app.uart.UartService
import app.uart.UartServiceDefinition
import com.belrivio.core.shared.platform.Platform
import com.belrivio.core.shared.platform.PlatformLogger
import com.belrivio.core.shared.util.Version
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel

/**
 * Built by findUartService, which makes sure the four required characteristics are non-null.
 * Extra, terminator and notify may be null, and each use of them checks for that first.
 */
internal class BleUartService(
        private val deviceService: DeviceBluetoothService,
        private val modemInCharacteristic: BluetoothGattCharacteristic,
        private val modemOutCharacteristic: BluetoothGattCharacteristic,
        private val readCharacteristic: BluetoothGattCharacteristic,
        private val writeCharacteristic: BluetoothGattCharacteristic,
        private val extraCharacteristic: BluetoothGattCharacteristic?,
        private val terminatorCharacteristic: BluetoothGattCharacteristic?,
        private val notifyCharacteristic: BluetoothGattCharacteristic?
) : BleDeviceListener, UartService {
    /**
     * Holds the factory and its retry helpers; tag is the only state here, and it is used in every
     * log line.
     */
    companion object UartServiceLookup {
        private val tag = BleUartService::class.simpleName!!

        /**
         * Makes up to `tries` reads. The failures of the first tries-1 reads are swallowed and
         * retried at once with no delay, and the last read's result or exception decides. With
         * tries = 3, two failed reads are ignored and the third decides. A null characteristic
         * returns "0.0.0" with no read at all.
         */
        private fun readModuleVersionAsync(
                deviceService: DeviceBluetoothService,
                characteristic: BluetoothGattCharacteristic?,
                tries: Int
        ): Task<String> = Task {
            characteristic ?: return@Task "0.0.0"
            repeat(tries - 1) {
                try {
                    PlatformLogger.info(tag, "Read Module Version")
                    val result = deviceService.readCharacteristic(characteristic).await()
                    // Spaces become hyphens, so a value such as "1 2" is returned as "1-2".
                    return@Task String(result, Charsets.UTF_8).replace(
                            " ",
                            "-"
                    )
                } catch (ignored: Throwable) {
                }
            }
            // last attempt lets its failure propagate
            PlatformLogger.info(tag, "Read Module Version")
            val result = deviceService.readCharacteristic(characteristic).await()
            String(result, Charsets.UTF_8).replace(
                    " ",
                    "-"
            )
        }

        /**
         * Recursive retry. On GattException it waits 2 seconds, then reruns discovery if the
         * device is ready or calls connect otherwise, and asks again with one retry fewer. With
         * maxRetries = 3 there are up to four queries before the last GattException is rethrown.
         * Exceptions of other types are not caught and propagate at once.
         */
        private fun getServicesWithRetries(
                deviceService: DeviceBluetoothService,
                maxRetries: Int,
                cancel: CancelSignal?
        ): Task<List<BluetoothGattService>> = Task {
            cancel?.rethrowIfCancelled()
            try {
                return@Task deviceService.supportedGattServices.await()
            } catch (e: GattException) {
                if (maxRetries > 0) {
                    PlatformLogger.info(
                            tag,
                            "Did not find services due to ${e.message}, Retrying..."
                    )
                    Task.wait(2.seconds).cancelOn(cancel).await()
                    cancel?.rethrowIfCancelled()
                    if (deviceService.isReady) {
                        deviceService.discoverServices().await()
                    } else {
                        // Nothing here waits on connect; the recursive attempt's service query is
                        // the next thing to see the link's state.
                        deviceService.connect()
                    }
                    return@Task getServicesWithRetries(deviceService, maxRetries - 1, cancel).await()
                } else {
                    PlatformLogger.info(tag, "Did not find services, throwing Exception ${e.message}")
                    throw e
                }
            }
        }

        /**
         * While the flag below is true, a cancel disconnects and closes the device. The flag is
         * cleared only after every required characteristic is found, so a later cancel leaves the
         * link open for the returned instance. Missing required characteristics throw
         * CharacteristicUnavailableException, and capability checks follow in the constructor's
         * init.
         */
        fun findUartService(
                deviceService: DeviceBluetoothService,
                serviceDefinition: UartServiceDefinition,
                cancel: CancelSignal?
        ): Task<BleUartService> {
            return Task {
                PlatformLogger.info(tag, "Waiting for services")
                var waitingForServices = true
                // The callback runs outside this task, so errors from disconnectAndClose go to
                // handle instead of being thrown.
                cancel?.addCallback {
                    if (waitingForServices) {
                        deviceService.disconnectAndClose().onComplete {
                            try {
                                it.getOrThrow()
                            } catch (e: Throwable) {
                                handle(e)
                            }
                        }
                    }
                }
                val services = getServicesWithRetries(deviceService, 3, cancel).await()
                PlatformLogger.info(tag, "Got services.")
                // If several services share the UUID, the first one in the discovered list is
                // used.
                val service =
                        services.firstOrNull { it.uuid == serviceDefinition.serviceUuid.toJavaUuid() }
                                ?: throw ServiceNotFoundException(serviceDefinition.serviceUuid)
                val readCharacteristic = service.getCharacteristic(serviceDefinition.readUuid.toJavaUuid())
                val writeCharacteristic = service.getCharacteristic(serviceDefinition.writeUuid.toJavaUuid())
                val modemInCharacteristic =
                        service.getCharacteristic(serviceDefinition.modemInUuid.toJavaUuid())
                val modemOutCharacteristic =
                        service.getCharacteristic(serviceDefinition.modemOutUuid.toJavaUuid())
                val notifyCharacteristic =
                        service.getCharacteristic(serviceDefinition.notifyUuid.toJavaUuid())
                val extraCharacteristic =
                        serviceDefinition.extraUuid?.let { service.getCharacteristic(it.toJavaUuid()) }
                val terminatorCharacteristic =
                        serviceDefinition.terminatorUuid?.let { service.getCharacteristic(it.toJavaUuid()) }
                // Checked in the order read, write, modemIn, modemOut; notify is not checked and
                // may stay null.
                if (readCharacteristic == null) {
                    throw CharacteristicUnavailableException(
                            serviceDefinition.readUuid,
                            "Characteristic for reading not found by UUID ${serviceDefinition.readUuid}."
                    )
                }
                if (writeCharacteristic == null) {
                    throw CharacteristicUnavailableException(
                            serviceDefinition.writeUuid,
                            "Characteristic for writing not found by UUID ${serviceDefinition.writeUuid}."
                    )
                }
                if (modemInCharacteristic == null) {
                    throw CharacteristicUnavailableException(
                            serviceDefinition.modemInUuid,
                            "Characteristic for modemIn not found by UUID ${serviceDefinition.modemInUuid}."
                    )
                }
                if (modemOutCharacteristic == null) {
                    throw CharacteristicUnavailableException(
                            serviceDefinition.modemOutUuid,
                            "Characteristic for modemOut not found by UUID ${serviceDefinition.modemOutUuid}."
                    )
                }
                // Last cancel check before the flag is cleared, so a cancel that arrives during
                // the lookups still closes the device.
                cancel?.rethrowIfCancelled()
                PlatformLogger.info(tag, "Found Service on device.")
                waitingForServices = false
                BleUartService(
                        deviceService,
                        modemInCharacteristic,
                        modemOutCharacteristic,
                        readCharacteristic,
                        writeCharacteristic,
                        extraCharacteristic,
                        terminatorCharacteristic,
                        notifyCharacteristic
                )
            }
        }
    }

    /**
     * Longest time a flow-control block may last before checkForBlockedUart closes the connection.
     */
    private val blockTimeoutSeconds: Double = 10.0
    override val maxActiveRequests: Int = 4
    /**
     * Changed only by changeTerminator, after its device write succeeds, and reset to 13 in
     * onClosed.
     */
    private var terminator: Byte = 13
    /**
     * The capacity is unlimited, so trySend in send never fails for lack of room; workOnQueue is
     * its only consumer.
     */
    private val writeQueue = Channel<PendingWrite>(capacity = Channel.UNLIMITED)
    /**
     * Both logs keep only the newest 100 entries, because each add is followed by trimTo(100).
     */
    private val serialLog = SyncReadOnlyList<String>()
    private val bleLog = SyncReadOnlyList<String>()

    /**
     * Captured before init installs this instance as the callback, so the earlier listener keeps
     * getting every event through the overrides below.
     */
    private var delegate: BleDeviceListener? = deviceService.callback
    override var listener: UartListener? = null

    /**
     * Checks run in the order read, modemOut, write, modemIn. The first one that fails throws
     * CharacteristicFailureException, and the write loop is then never started.
     */
    init {
        deviceService.callback = this
        if (!deviceService.isNotifiable(readCharacteristic)) {
            throw CharacteristicFailureException(readCharacteristic.uuid.toCommonUuid(),"Characteristic for reading does not support read & notify.")
        }
        if (!deviceService.isNotifiable(modemOutCharacteristic)) {
            throw CharacteristicFailureException(modemOutCharacteristic.uuid.toCommonUuid(),"Characteristic for modemOut does not support read & notify.")
        }
        if (!deviceService.isWritable(writeCharacteristic)) {
            throw CharacteristicFailureException(writeCharacteristic.uuid.toCommonUuid(), "Characteristic for write does not support write.")
        }
        if (!deviceService.isWritable(modemInCharacteristic)) {
            throw CharacteristicFailureException(modemInCharacteristic.uuid.toCommonUuid(), "Characteristic for modemIn does not support write.")
        }
        startHandlerThread()
    }

    private var version: Version? = null

    override fun setVersion(version: Version?) {
        this.version = version
    }

    /**
     * Writes to the platform log and to the 100-entry BLE log with a GMT timestamp. It makes a new
     * formatter on each call, because SimpleDateFormat keeps mutable state.
     */
    @SuppressLint("SimpleDateFormat")
    private fun logBle(message: String) {
        PlatformLogger.info("$tag/BLE", message)
        val sdf = SimpleDateFormat("dd MMM yyyy HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val time = sdf.format(Date())
        bleLog.addLocked("[$time GMT] $message")
        bleLog.trimTo(100)
    }

    // closes the connection when sending stays blocked longer than the timeout
    private fun checkForBlockedUart() {
        // The inner task reads sendBlocked when it runs and waits on it. If the deferred is still
        // pending after blockTimeoutSeconds, the given CancellationException reaches onError. Only
        // then, and only if the deferred is still active, is the deferred failed, which makes the
        // awaiting chunk write in workOnQueue fail its item. The connection is then closed as
        // device-initiated.
        Task<Unit> {
            sendBlocked?.await()
        }.cancelAfter(blockTimeoutSeconds, CancellationException("Sending blocked for $blockTimeoutSeconds s")).onError {
            if (it is CancellationException) {
                val blocked = sendBlocked
                if (blocked != null && blocked.isActive) {
                    blocked.completeExceptionally(it)
                    closeConnection(DisconnectReason.DEVICE_INITIATED)
                }
            }
        }
    }


    private fun dumpBleLog(): String =
            bleLog.join("\n\r")

    /**
     * A full payload when more than one payload remains past offset, otherwise the rest. With MTU
     * 23 (payload 20), 45 bytes at offset 20 gives 45 > 40, so 20; at offset 40 it gives 45 > 60
     * false, so 5.
     */
    private fun chunkLength(pending: PendingWrite): Int =
            if (pending.data.size > getPayloadSize() + pending.offset) getPayloadSize() else pending.data.size - pending.offset

    @SuppressLint("SimpleDateFormat")
    private fun logSerial(message: String) {
        PlatformLogger.info(tag, message)
        val sdf = SimpleDateFormat("dd MMM yyyy HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("GMT")
        val time = sdf.format(Date())
        serialLog.addLocked("[$time GMT] $message")
        serialLog.trimTo(100)
    }


    /**
     * After any error thrown out of workOnQueue, reports it to the listener and starts a new loop.
     * A normal return, once the device is no longer ready, ends it with no restart.
     */
    private fun startHandlerThread() {
        Task {
            workOnQueue()
        }.onError {
            listener?.onError(it)
            startHandlerThread()
        }
    }

    /**
     * isReady is checked only between items, and receive suspends until something is queued. Each
     * item is written chunk by chunk, and its completion succeeds when the last byte is written. A
     * failed chunk fails the completion, which ends the inner loop. Once the device is no longer
     * ready, the items still queued are failed with DisconnectedException.
     */
    private suspend fun workOnQueue() {
        while (deviceService.isReady) {
            val next = writeQueue.receive()
            // sends the pending write in chunks of at most one payload
            while (next.offset < next.data.size && next.completion.isActive) {
                val length = chunkLength(next)
                val portion =
                        next.data.copyOfRange(next.offset, next.offset + length)
                val start = Date().time
                logSerial("Send: ${String(portion)} (${portion.contentToString()})")

                // Requested again before every chunk, not once per message.
                deviceService.requestHighPriority()

                try {
                    // Cancel is checked per chunk, so a cancel stops the rest of a message while
                    // chunks already written stay sent.
                    next.cancelSignal?.rethrowIfCancelled()
                    // Waits out an open flow-control block. If the timeout has failed the
                    // deferred, this throws and fails the item.
                    sendBlocked?.await()
                    deviceService.writeCharacteristic(writeCharacteristic, portion).await()
                    // Offset moves only after a successful write, so on failure it still points at
                    // the first unsent byte.
                    next.offset += length
                    if (next.offset == next.data.size) {
                        next.completion.complete(Unit)
                    }

                    val end = Date().time
                    // Elapsed time counts from before logging and includes any block wait. For
                    // example, 350 ms is tracked as SLOW_PACKET with time "350".
                    if (end - start > 300) {
                        Platform.analytics.trackEvent("SLOW_PACKET", mapOf("time" to (end - start).toString()))
                    }
                } catch (e: Throwable) {
                    if (next.completion.isActive) {
                        next.completion.completeExceptionally(e)
                    }
                }
            }
        }
        // isEmpty is checked first, so receive returns at once here. Each leftover item gets code
        // 0 and the device's disconnect reason, or UNKNOWN when there is none.
        while (!writeQueue.isEmpty) {
            val next = writeQueue.receive()
            if (next.completion.isActive) {
                next.completion.completeExceptionally(
                        DisconnectedException(
                                0,
                                deviceService.getDisconnectReason()
                                        ?: DisconnectReason.UNKNOWN, "Disconnected due to ${deviceService.getDisconnectReason()}"
                        )
                )
            }
        }
    }

    /**
     * Order: base handling, then the earlier callback, then the UART listener.
     */
    override fun onError(throwable: Throwable) {
        super.onError(throwable)
        delegate?.onError(throwable)
        listener?.onError(throwable)
    }

    override fun onClosed(reason: DisconnectReason) {
        super.onClosed(reason)
        delegate?.onClosed(reason)
        listener?.onDisconnected(reason)
        // back to carriage return
        terminator = 13
    }

    /**
     * The ATT write header takes 3 bytes, so the default MTU of 23 gives 20-byte chunks.
     */
    override fun getPayloadSize(): Int = deviceService.getMtu() - 3

    /**
     * isTerminatorWritable is false when the characteristic is null, so the `!!` below is reached
     * only when it exists. The local terminator changes only after the write succeeds.
     */
    override fun changeTerminator(newTerminator: Byte): Task<Unit> = Task {
        if (!isTerminatorWritable) {
            throw NotAllowedException("Not allowed to change terminator")
        }
        deviceService.writeCharacteristic(terminatorCharacteristic!!, byteArrayOf(newTerminator)).await()
        terminator = newTerminator
    }

    /**
     * Null or completed means sending may go on; an active deferred means a block is open.
     * Notifications on modemOut set and complete it, and checkForBlockedUart fails it on timeout.
     */
    private var sendBlocked: CompletableDeferred<Boolean>? = null

    /**
     * The first notification error skips the remaining notification changes but is held, so the
     * disconnect still runs; the error is rethrown afterwards. A null reason becomes
     * USER_INITIATED.
     */
    override fun closeConnection(reason: DisconnectReason?): Task<Unit> = Task {
        var exception: Throwable? = null
        try {
            deviceService.setNotification(readCharacteristic, false).await()
            deviceService.setNotification(modemOutCharacteristic, false).await()
            if (extraCharacteristic != null && deviceService.isNotifiable(
                            extraCharacteristic
                    )
            ) {
                deviceService.setNotification(extraCharacteristic, false).await()
            }
        } catch (e: Throwable) {
            exception = e
        }
        deviceService.disconnectAndClose(reason ?: DisconnectReason.USER_INITIATED).await()
        exception?.let {
            throw it
        }
    }

    override val isConnected: Boolean
        get() = deviceService.isReady

    override val isTerminatorWritable: Boolean
        get() = terminatorCharacteristic?.let { deviceService.isWritable(it) } ?: false

    /**
     * Queues first and then fails fast if the device is not ready. Otherwise the task waits on the
     * completion that workOnQueue sets, so it finishes only when every chunk is written or one
     * fails.
     */
    override fun send(
            message: Payload,
            withResponse: Boolean,
            cancel: CancelSignal?
    ): Task<Unit> = Task {
        val pending = PendingWrite(message.data, withResponse, cancel)
        writeQueue.trySend(pending)
        if (!deviceService.isReady) {
            throw deviceService.disconnectedError() ?: Exception("Disconnected without exception")
        }
        Task(pending.completion).await()
    }

    /**
     * Three read attempts on the notify characteristic; without one, the result is "0.0.0".
     */
    override fun readModuleVersion(): Task<String> =
            readModuleVersionAsync(deviceService, notifyCharacteristic, 3)

    /**
     * Steps run in order, and a failure stops the rest. After notifications are on, the single
     * byte 1 is written to modemIn.
     */
    override fun enableNotifications(): Task<Unit> = Task {
        deviceService.setNotification(readCharacteristic, true).await()
        deviceService.setNotification(modemOutCharacteristic, true).await()
        if (extraCharacteristic != null && deviceService.isNotifiable(extraCharacteristic)) {
            deviceService.setNotification(extraCharacteristic, true).await()
        }

        deviceService.writeCharacteristic(modemInCharacteristic, byteArrayOf(1)).await()
    }

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        super.onConnectionStateChange(gatt, status, newState)
        delegate?.onConnectionStateChange(gatt, status, newState)
    }

    /**
     * Routes by UUID after forwarding. Read data goes to the listener, modemOut drives flow
     * control, and extra feeds the BLE log. Other characteristics are only forwarded.
     */
    override fun onCharacteristicChanged(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic
    ) {
        super.onCharacteristicChanged(gatt, characteristic)
        delegate?.onCharacteristicChanged(gatt, characteristic)
        if (characteristic.uuid == readCharacteristic.uuid) {
            val value = characteristic.value
            // An empty or missing value triggers an explicit read. Its result or error reaches the
            // listener asynchronously, from the read's completion.
            if (value == null || value.isEmpty()) {
                deviceService.readCharacteristic(readCharacteristic).onComplete {
                    try {
                        PlatformLogger.info(tag, "Received: ${it.getOrThrow()}")
                        listener?.onMessage(Payload(it.getOrThrow()))
                    } catch (e: Throwable) {
                        listener?.onError(e)
                    }
                }
            } else {
                logSerial("Received: ${String(value)} (${value.contentToString()})")
                listener?.onMessage(Payload(value))
            }
        } else if (characteristic.uuid == modemOutCharacteristic.uuid) {
            // flow control: a single zero byte blocks sending until the next notification
            val value = characteristic.value
            if (String(value) == "\u0000") {
                PlatformLogger.info(tag, "Sending is now blocked")
                // A block signal installs a new deferred unless a block is still open: writes
                // already waiting keep that one. Each signal starts its own timeout watch.
                sendBlocked = sendBlocked?.takeIf { it.isActive } ?: CompletableDeferred()
                checkForBlockedUart()
            } else {
                PlatformLogger.info(tag, "Sending is now unblocked")
                // Any other value, an empty one included, completes the deferred and releases
                // every waiting chunk write. Completing an already completed deferred has no
                // effect.
                sendBlocked?.complete(true)
            }
        } else if (characteristic.uuid == extraCharacteristic?.uuid) {
            // Non-empty values are decoded and logged; empty or null values are ignored.
            characteristic.value?.takeIf { it.isNotEmpty() }?.let {
                val string = String(it)
                logBle(string)
            }

        }
    }

    override fun getDevice(): Any = deviceService

    /**
     * Serial log, then the device service's logs, then the extra-characteristic log; entries in
     * each local log are joined with "\n\r".
     */
    override fun dumpLog(): String =
            serialLog.join("\n\r") +
                    "\n+++BLE Log:+++\n " +
                    deviceService.logs +
                    "\n+++Laird Log+++\n" +
                    dumpBleLog()
}
