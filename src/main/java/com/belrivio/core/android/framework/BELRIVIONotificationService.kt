/*
 * Shows the connection notification, ID 9875, and handles its two broadcast actions for the
 * attached service and manager. attach sets or clears that shared state. Every entry point does
 * nothing while nothing is attached. A tap on the notification asks the manager for the connection
 * screen. The Disconnect action carries the device address as the intent action, and its receiver
 * closes that device and cancels the notification.
 */
package com.belrivio.core.android.framework

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import app.address.Device
import app.address.MacAddress
import ble.exception.gatt.GattDisconnectException

/**
 * The object keeps a Service in a static field; attach(null, null) in the service's onDestroy
 * clears it.
 */
@SuppressLint("StaticFieldLeak")
object BELRIVIONotificationService {
    private var connectionManager: BELRIVIOConnectionManager? = null
    private var service: Service? = null

    /** Hands over the service and its connection manager that the notification and receivers act on. */
    fun attach(service: Service?, connectionManager: BELRIVIOConnectionManager?) {
        this.service = service
        this.connectionManager = connectionManager
    }

    /**
     * Shows notification 9875: a tap reopens the connection screen (ConnectReceiver); with a
     * connected device it offers to disconnect it (DisconnectReceiver, action = its address).
     */
    fun showNotification(device: Device?) {
        val service = service ?: return
        // Channels exist only from API 26, where a notification needs one.
        if (Build.VERSION.SDK_INT >= 26) {
            service.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, "Scanner connection", NotificationManager.IMPORTANCE_LOW))
        }
        // Request codes 0 and 1 keep the connect and disconnect PendingIntents distinct.
        val connect = PendingIntent.getBroadcast(service, 0,
            Intent(service, ConnectReceiver::class.java), PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(service, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle(if (device != null) "Scanner ${device.address} connected" else "No scanner connected")
            .setContentIntent(connect)
        if (device != null) {
            // The address goes in the action string; DisconnectReceiver reads it back as the MAC
            // address to close.
            val disconnect = PendingIntent.getBroadcast(service, 1,
                Intent(service, DisconnectReceiver::class.java).setAction(device.address.toString()), PendingIntent.FLAG_IMMUTABLE)
            builder.addAction(0, "Disconnect", disconnect)
        }
        // ID 9875 matches the cancel in disconnectDevice, so each call replaces the single
        // notification.
        NotificationManagerCompat.from(service).notify(9875, builder.build())
    }

    private const val CHANNEL = "belrivio_connection"

    class DisconnectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A missing intent or action ends the receive without doing anything.
            disconnectDevice(intent?.action ?: return)
        }
    }

    fun stopForegroundNotification() {
        // true also removes the notification shown by the foreground service.
        service?.stopForeground(true)
    }

    /**
     * Cancels the notification first, then closes the device that matches the address as a
     * user-initiated disconnect; an unknown address only cancels.
     */
    fun disconnectDevice(address: String) {
        service?.let { NotificationManagerCompat.from(it).cancel(9875) }
        connectionManager?.let {
            manager ->
            manager.deviceTable?.let { table ->
                table.getDevice(MacAddress(address))?.closeConnection(false, GattDisconnectException.DisconnectReason.USER_INITIATED)
            }
        }
    }

    fun displayConnection() {
        connectionManager?.displayConnectionActivity()
    }

    class ConnectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            displayConnection()
        }

    }
}
