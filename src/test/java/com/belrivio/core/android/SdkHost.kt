/*
 * Starts the SDK's connection-manager service inside Robolectric and gives the screen tests shared
 * helpers to drive it. start must run first: it readies the scanner host, initializes the platform
 * with the application, and creates the service. It then registers the service's binder so any
 * bindService to that component gets it, and returns the service's connection manager. search and
 * connect act on that manager and poll ScannerHost.waitUntil until something arrives.
 */
package com.belrivio.core.android

import android.content.ComponentName
import app.address.Device
import app.address.MacAddress
import app.address.ScanCallback2.ScanRecord2
import app.coroutine.bridge.CancelSignal
import java.util.concurrent.CopyOnWriteArrayList
import app.events.AndroidPlatform
import com.belrivio.core.android.framework.BELRIVIOConnectionManager
import com.belrivio.core.android.framework.BELRIVIOConnectionManagerService
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

/** Runs the SDK's service the way Android does for a bound service, so the screens can bind it. */
object SdkHost {
    fun start(): BELRIVIOConnectionManager {
        ScannerHost.prepare()
        val app = RuntimeEnvironment.getApplication()
        AndroidPlatform.initialize(app)
        val service = Robolectric.buildService(BELRIVIOConnectionManagerService::class.java).create().get()
        // Without this registration, an activity's bindService call to the service component would
        // have nothing to connect to.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, BELRIVIOConnectionManagerService::class.java), service.onBind(null))
        return service.connectionManager
    }

    /** Searches until the first scanner is found, then stops; gives what was found. */
    fun search(manager: BELRIVIOConnectionManager): List<ScanRecord2> {
        // A copy-on-write list lets the search callback add records while the test thread polls
        // the list and reads it.
        val found = CopyOnWriteArrayList<ScanRecord2>()
        val cancel = CancelSignal()
        manager.searchForDevices(cancel) { record, _ -> found += record }
        ScannerHost.waitUntil { found.isNotEmpty() }
        // The search is cancelled only after the first record, so the returned list can hold more
        // than one record if others arrived before the cancel.
        cancel.cancel()
        return found
    }

    fun connect(manager: BELRIVIOConnectionManager, scanner: ScannerStandIn): Device {
        val task = manager.connect(MacAddress(scanner.address))
        // Connecting is given a 30_000 limit rather than waitUntil's default.
        ScannerHost.waitUntil(30_000) { task.isDone }
        // The task is already done here, so runBlocking only fetches its result.
        return runBlocking { task.await() }
    }
}
