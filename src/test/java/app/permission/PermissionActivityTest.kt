/*
 * Tests PermissionActivity.requestPermissionsAsync in Robolectric through the bare Screen
 * subclass. In one test the package manager reports that a rationale should be shown for fine
 * location. The test declines the dialog that follows and expects the task to finish with false.
 * In the other test coarse location is granted in advance, so only fine location is requested, and
 * a granted answer finishes the task with true. Each test idles the main looper by hand so posted
 * work runs, then polls until the task is done before awaiting it.
 */
package app.permission

import android.Manifest
import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.scanner.ScannerHost

@RunWith(RobolectricTestRunner::class)
class PermissionActivityTest {
    /**
     * Empty subclass that adds nothing to PermissionActivity and gives Robolectric a concrete
     * activity class to build.
     */
    class Screen : PermissionActivity()

    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val coarse = Manifest.permission.ACCESS_COARSE_LOCATION

    @Test
    fun declinedRationaleCompletesWithFalse() {
        val activity = Robolectric.buildActivity(Screen::class.java).setup().get()
        // With this flag set, the request shows an AlertDialog before asking, and the test answers
        // it with the negative button.
        shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(fine, true)

        val task = activity.requestPermissionsAsync(arrayOf(fine), "needed to find scanners")
        // The dialog is shown through work posted to the main looper, so it only exists after the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        // Waiting for isDone first means runBlocking only collects a result that is already there
        // and never blocks the test thread.
        ScannerHost.waitUntil { task.isDone }
        assertFalse(runBlocking { task.await() })
    }

    @Test
    fun asksOnlyTheMissingPermissionsAndCompletesWithTheirResult() {
        // Coarse location is already granted, so the request should contain fine location alone,
        // as the next assertion checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(coarse)
        val activity = Robolectric.buildActivity(Screen::class.java).setup().get()

        val task = activity.requestPermissionsAsync(arrayOf(fine, coarse), null)
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow records the request the activity made, including the request code that the
        // result callback needs.
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(fine), request.requestedPermissions)
        // 0 is PackageManager.PERMISSION_GRANTED, so the single requested permission comes back as
        // granted and the task should finish with true.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0))

        ScannerHost.waitUntil { task.isDone }
        assertTrue(runBlocking { task.await() })
    }
}
