/*
 * Lets an activity request runtime permissions as a Task<Boolean>. requestPermissionsAsync takes a
 * new request code and, on the UI thread, hands a listener to requestPermissionsWithRationale.
 * That method asks only for permissions not yet granted, optionally behind a rationale dialog, and
 * calls the listener at once when nothing needs asking. onRequestPermissionsResult offers each
 * system result to all registered listeners and removes those that claim it.
 */
package app.permission

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import app.coroutine.bridge.Task
import kotlinx.coroutines.CompletableDeferred
import com.belrivio.core.android.R

@Suppress("DEPRECATION")
abstract class PermissionActivity : Activity() {

    /**
     * Returns true when the listener has handled the result and can be removed.
     */
    interface PermissionListener {
        fun onPermissionsResult(
            requestCode:Int, permissions:Array<String >,
            grantResults:IntArray
        ):Boolean
    }

    private val permissionListeners = ArrayList<PermissionListener>()
    /**
     * Incremented before use, so the first request code is 10001.
     */
    private var requestCodeCounter = 10000

    override fun onRequestPermissionsResult(
        requestCode:Int, permissions:Array<String >,
        grantResults:IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An explicit iterator allows listeners to be removed while iterating.
        val it = permissionListeners.iterator()
        while (it.hasNext()) {
            val l = it.next()
            if (l.onPermissionsResult(requestCode, permissions, grantResults)) it.remove()
        }
    }

    fun requestPermissionsAsync(
        permissions: Array<String>,
        explanation: String?
    ): Task<Boolean> {
        val permDeferred = CompletableDeferred<Boolean>()
        val requestCode = ++requestCodeCounter
        runOnUiThread {
            try {
                requestPermissionsWithRationale( requestCode, permissions,
                    explanation, object : PermissionListener {
                        override fun onPermissionsResult(
                            i:Int,
                            requestPermissions:Array<String >,
                            grantResults:IntArray
                        ):Boolean {
                            // Handles only results with this request code and no entry outside the
                            // requested set; already granted permissions are not asked again.
                            if (i != requestCode) return false

                            // Suppose coarse and fine location are requested but only fine is
                            // missing: the system result lists just fine, so difference is empty
                            // and the result is accepted.
                            val difference = requestPermissions.filter { !permissions.contains(it) }
                            if (difference.any()) return false

                            if (permDeferred.isActive) {
                                // True only if every returned result is granted; an empty result
                                // array completes with true.
                                val failed = grantResults.filter { it != PERMISSION_GRANTED }.any()
                                permDeferred.complete(!failed)
                            }
                            return true
                        }
                    }) } catch (e:Exception) {
                // An exception while starting the request fails the task.
                permDeferred.completeExceptionally(e)
            }
        }
        return Task(permDeferred)
    }

    fun requestPermissionsWithRationale(requestCode:Int, requestPermissionsRequired:Array<String >,
        rationale:String?, permissionListener:PermissionListener
    ) {
        // Entries start at 0, which equals PERMISSION_GRANTED; the paths that make no request fill
        // them explicitly below.
        val grantResults = IntArray(requestPermissionsRequired.size)
        if (Build.VERSION.SDK_INT >= 23) {
            val permissionsThatNeedRequest = mutableListOf<String>()
            for (permission in requestPermissionsRequired)
                if (ContextCompat.checkSelfPermission(this, permission) != PERMISSION_GRANTED)
                    permissionsThatNeedRequest.add(permission)

            if (permissionsThatNeedRequest.size > 0) {
                permissionListeners.add(permissionListener)
                val permissions = permissionsThatNeedRequest.toTypedArray()
                // The dialog appears only with a non-null rationale, and only when the system
                // advises a rationale for at least one missing permission.
                val showRationale = rationale != null && permissions.any { shouldShowRequestPermissionRationale(it) }
                if (showRationale) {
                    val builder = AlertDialog.Builder(this)
                    builder.setMessage(rationale)
                    val listener = DialogInterface.OnClickListener { dialog:DialogInterface?, which:Int ->
                        if (which != DialogInterface.BUTTON_POSITIVE) {
                            // Declining marks every result as -1, meaning denied, and notifies the
                            // listener directly without asking the system.
                            for (i in grantResults.indices)
                                grantResults[i] = -1
                            permissionListener.onPermissionsResult(requestCode, permissions,
                                grantResults)
                        } else {
                            // Accepting sends the real request, and the result arrives later
                            // through onRequestPermissionsResult.
                            super.requestPermissions(permissions, requestCode)
                        }
                    }
                    builder.setPositiveButton(getString(R.string.ok), listener)
                    builder.setNegativeButton(getString(R.string.cancel), listener)
                    // The dialog cannot be cancelled, so one of the two buttons always decides.
                    builder.setCancelable(false)
                    builder.show()
                    return
                }
                else {
                    requestPermissions(permissions, requestCode)
                    return
                }
            } else
                for (i in grantResults.indices)
                    // Nothing to ask: every result is marked granted, and the listener is called
                    // synchronously below with the full list.
                    grantResults[i] = PERMISSION_GRANTED
        }
        else {
            // Before API 23, permissions are granted at install time, so all are reported as
            // granted.
            for (i in grantResults.indices)
                grantResults[i] = PERMISSION_GRANTED
        }

        permissionListener.onPermissionsResult(requestCode, requestPermissionsRequired,
            grantResults)
    }
}
