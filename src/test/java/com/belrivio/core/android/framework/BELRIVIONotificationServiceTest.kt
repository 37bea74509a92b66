/*
 * Connects a scanner through SdkHost and waits for notification 9875 to carry exactly one action.
 * It then fires that action's PendingIntent and expects the scanner to end up disconnected.
 */
package com.belrivio.core.android.framework

import android.app.NotificationManager
import com.belrivio.core.android.SdkHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class BELRIVIONotificationServiceTest {

    @Test
    fun theNotificationsDisconnectActionDisconnectsTheScanner() {
        val manager = SdkHost.start()
        val scanner = ScannerStandIn("C0:FF:EE:00:00:06")
        SdkHost.connect(manager, scanner)
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

        // The notification and its action appear after the connection, so the test polls for them
        // instead of reading them right away.
        ScannerHost.waitUntil { notifications.getNotification(9875)?.actions?.size == 1 }
        // send() fires the action's PendingIntent as a tap on the notification button would.
        notifications.getNotification(9875).actions[0].actionIntent.send()

        ScannerHost.waitUntil { !scanner.isConnected }
    }
}
