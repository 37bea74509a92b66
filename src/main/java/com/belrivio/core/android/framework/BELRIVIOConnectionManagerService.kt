/*
 * Android service that owns one BELRIVIOConnectionManager for its lifetime and hands itself to
 * in-process clients through LocalBinder.
 */
package com.belrivio.core.android.framework

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

class BELRIVIOConnectionManagerService : Service() {
    lateinit var connectionManager: BELRIVIOConnectionManager
        private set


    inner class LocalBinder : Binder() {
        val service: BELRIVIOConnectionManagerService
            get() = this@BELRIVIOConnectionManagerService
    }

    override fun onBind(intent: Intent?): IBinder = LocalBinder()

    /**
     * Order matters: the manager is initialized before the notification helper is attached, so
     * later notifications and receivers act on a ready manager.
     */
    override fun onCreate() {
        connectionManager = BELRIVIOConnectionManager(application, this)
        connectionManager.initialize()
        BELRIVIONotificationService.attach(this, connectionManager)
    }

    override fun onDestroy() {
        // Guard for a destroy that comes without a matching onCreate.
        if (::connectionManager.isInitialized)
            connectionManager.destroy()
        BELRIVIONotificationService.attach(null, null)
    }
}
