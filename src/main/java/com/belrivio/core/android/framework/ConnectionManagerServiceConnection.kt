/*
 * Client-side handle for binding to BELRIVIOConnectionManagerService within the same process. bind
 * starts the binding and returns at once. The connection completes a deferred on the first
 * onServiceConnected, and onSuccess, onResult, onError and onComplete hang callbacks on it. A
 * DeviceListener can be given before the service is bound; it is stored and registered with the
 * manager once the binder arrives. disconnect removes that listener, unbinds and clears the
 * service.
 */
package com.belrivio.core.android.framework

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import app.events.AndroidPlatform
import app.address.Device
import app.address.DeviceEventListener
import app.address.DeviceListener
import app.coroutine.bridge.Listener
import app.coroutine.bridge.Task
import ble.exception.SimpleException

import kotlinx.coroutines.CompletableDeferred

/**
 * Private constructor: instances come only from bind.
 */
open class ConnectionManagerServiceConnection private constructor(private val context: Context) : ServiceConnection {
    private var service: BELRIVIOConnectionManagerService? = null
    /**
     * Completed only once; later reconnects do not re-run callbacks already fired.
     */
    private val connected: CompletableDeferred<ConnectionManagerServiceConnection> = CompletableDeferred()
    val connectionManager : BELRIVIOConnectionManager?
        get() = service?.connectionManager
    val connectionInfo : Device?
        get() = connectionManager?.singleDevice
    /**
     * Tells whether there is currently an active connection.
     */
    val isConnected : Boolean
        get() = connectionInfo?.isConnected ?: false

    val isServiceBound : Boolean
        get() = connectionManager != null

    /**
     * Without calling disconnect and properly closing the ServiceConnection, your app will cause a
     * memory leak.
     */
    fun disconnect() {
        // The listener is removed first, while the manager is still reachable.
        setCallback(null)
        context.unbindService(this)
        // Called by hand because Android does not call onServiceDisconnected on a normal unbind;
        // this clears the service reference.
        onServiceDisconnected(null)
    }

    /**
     * The callback registered with the connection manager.
     */
    private var pendingCallback: DeviceListener? = null

    /**
     * Call this after the service is connected or {ConnectionManagerServiceConnection.isServiceBound} is true,
     * which is toggled true on the connection of the service.
     */
    @Throws(SimpleException::class)
    fun displayConnectionActivity() {
        // isServiceBound is true only while the service reference is set, so the !! cannot meet
        // null here.
        if (isServiceBound) {
           connectionManager!!.displayConnectionActivity()
        } else {
            throw SimpleException("You should only call displayConnectionActivity after the service was connected or isReady. You can find out by calling serviceConnection.onComplete or serviceConnection.isReady.")
        }
    }

    fun isReady() : Boolean {
        return connectionManager?.isReady ?: false
    }

    fun onSuccess(lambda: Listener<Task<ConnectionManagerServiceConnection>>) = apply {
        // SuccessCallback forwards the finished Task, whether it succeeded or failed, to the
        // Listener.
        Task(connected).onComplete(SuccessCallback(lambda))
    }

    fun onResult(lambda: (Task<ConnectionManagerServiceConnection>) -> Unit) = apply {
        Task(connected).onComplete(lambda)
    }

    fun onError(lambda: (Throwable) -> Unit) = apply {
        Task(connected).onError(lambda)
    }

    fun onComplete(lambda: (ConnectionManagerServiceConnection) -> Unit) = apply {
        // Runs the lambda only when the connection succeeds, passing this object.
        Task(connected).onSuccess(lambda)
    }

    fun setCallback(callback: DeviceListener?) {
        // The old listener is removed the same way it was added: removeListener/subscribe for
        // DeviceEventListener, unregisterListener/addListener otherwise.
        if (pendingCallback != null) {
            if (pendingCallback is DeviceEventListener) {
                connectionManager?.removeListener(pendingCallback as DeviceEventListener)
            } else {
                connectionManager?.unregisterListener(pendingCallback!!)
            }
        }

        // Before binding, connectionManager is null and registration is skipped, but the callback
        // is still stored for onServiceConnected.
        pendingCallback = if (callback != null) {
            if (callback is DeviceEventListener) {
                connectionManager?.subscribe(callback)
            } else {
                connectionManager?.addListener(callback)
            }
            callback
        } else {
            null
        }
    }

    override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
        // The cast holds only for the in-process LocalBinder.
        service = (iBinder as BELRIVIOConnectionManagerService.LocalBinder).service

        //set callback if it wasn't yet
        pendingCallback?.let {
            if (it is DeviceEventListener)
                connectionManager?.subscribe(it)
            else
                connectionManager?.addListener(it)
        }

        // Completes after the pending callback is registered, so success callbacks see it already
        // subscribed.
        connected.complete(this)
    }

    override fun onServiceDisconnected(componentName: ComponentName?) {
        pendingCallback?.let {
            if (it is DeviceEventListener)
                connectionManager?.removeListener(it)
            else
                connectionManager?.unregisterListener(it)
        }
        service = null
    }

    companion object {
        /**
         * Serializes bindService calls made from different threads.
         */
        private val LOCK = Any()

        @JvmStatic
        fun bind(context: Context, callback: DeviceListener? = null): ConnectionManagerServiceConnection {
            AndroidPlatform.initialize(context)
            val serviceConnection = ConnectionManagerServiceConnection(context)
            val intent = Intent(context, BELRIVIOConnectionManagerService::class.java)

            synchronized(LOCK) {
                // bindService returns false when the service cannot be found or bound.
                if(!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
                    throw SimpleException("Could not start binding service. Did you declare com.belrivio.core.android.framework.BELRIVIOConnectionManagerService as a service in your manifest?")
                }
            }

            // An explicit callback wins; otherwise a context that is itself a DeviceListener, such
            // as an Activity, is used.
            if (callback != null)
                serviceConnection.setCallback(callback)
            else if (context is DeviceListener) {
                serviceConnection.setCallback(context)
            }

            return serviceConnection
        }
    }

}
