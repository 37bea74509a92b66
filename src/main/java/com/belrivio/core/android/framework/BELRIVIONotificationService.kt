package com.belrivio.core.android.framework

import android.annotation.SuppressLint
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat

import app.address.MacAddress
import ble.exception.gatt.GattDisconnectException

@SuppressLint("StaticFieldLeak")
object BELRIVIONotificationService {
    private var connectionManager: BELRIVIOConnectionManager? = null
    private var service: Service? = null

    class DisconnectReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The broadcast's action string is used as the device MAC address, and a null intent
            // or action is ignored.
            disconnectDevice(intent?.action ?: return)
        }
    }

    fun stopForegroundNotification() {
        service?.stopForeground(true)
    }

    /**
     * The notification is cancelled first, then the matching device is closed as a user-initiated
     * disconnect. An unknown address closes nothing.
     */
    fun disconnectDevice(address: String) {
        service?.let { NotificationManagerCompat.from(it).cancel(9875) }
        connectionManager?.let {
            manager ->
            manager.deviceTable?.let { routerTable ->
                routerTable.getDevice(MacAddress(address))?.closeConnection(false, GattDisconnectException.DisconnectReason.USER_INITIATED)
            }
        }
    }

    fun displayConnection() {
        connectionManager?.displayConnectionActivity()
    }

    class ConnectReceiver : BroadcastReceiver() {
        /**
         * The intent content is ignored, so any broadcast sent here reopens the connection screen.
         */
        override fun onReceive(context: Context?, intent: Intent?) {
            displayConnection()
        }

    }
}
