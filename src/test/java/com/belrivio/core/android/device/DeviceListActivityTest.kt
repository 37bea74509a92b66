/*
 * Tests the device list screen with scanners advertising in the scanner host. With two scanners,
 * the RecyclerView shows one row for each, and a tap finishes the activity with result code 101
 * and the picked address in "connectedDeviceAddress". When only one scanner keeps advertising, the
 * other one drops out of the adapter and then out of the laid-out rows. Two helpers read a
 * TextView's text by id from a row and tap a row with a DOWN/UP touch pair at its centre.
 */
package com.belrivio.core.android.device

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrivio.core.android.R
import com.belrivio.core.android.SdkHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.scanner.ScannerHost
import stubs.scanner.ScannerStandIn

@RunWith(RobolectricTestRunner::class)
class DeviceListActivityTest {

    @Test
    fun listsTheScannersAndReturnsThePickedAddress() {
        SdkHost.start()
        // The two scanners have different signal strengths, but the test does not depend on which
        // row shows first.
        val picked = ScannerStandIn("C0:FF:EE:00:00:01", rssi = -50)
        val other = ScannerStandIn("C0:FF:EE:00:00:02", rssi = -60)
        val activity = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.deviceListView)

        ScannerHost.waitUntil { list.childCount == 2 }
        // Maps each row's address text to its child index, so the lookup works in either order; if
        // the picked scanner is laid out second, rows[picked.address] is 1.
        val rows = (0 until 2).associateBy { list.getChildAt(it).text(R.id.device_address) }
        assertEquals(setOf(picked.address, other.address), rows.keys)
        val row = list.getChildAt(rows.getValue(picked.address))
        assertEquals("HS 50", row.text(R.id.device_name))

        tap(list, row)

        assertTrue(activity.isFinishing)
        assertEquals(101, shadowOf(activity).resultCode)
        assertEquals(picked.address, shadowOf(activity).resultIntent.getStringExtra("connectedDeviceAddress"))
    }

    @Test
    fun aScannerNoLongerSeenLeavesTheList() {
        SdkHost.start()
        val stays = ScannerStandIn("C0:FF:EE:00:00:01")
        // The second scanner is not kept because it is never advertised again, which lets it go
        // stale.
        ScannerStandIn("C0:FF:EE:00:00:02")
        val activity = Robolectric.buildActivity(DeviceListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.deviceListView)
        ScannerHost.waitUntil { list.childCount == 2 }
        // Starts at 2 to match what is on screen. Only a full onChanged notification updates it,
        // so the later check also shows the adapter reported its change that way.
        var shownCount = 2
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() { shownCount = list.adapter!!.itemCount }
        })

        // only one scanner goes on advertising; the other is lost after the scan's timeout
        ScannerHost.waitUntil { stays.advertise(); list.adapter!!.itemCount == 1 }
        // The observer must have seen the count drop to 1.
        assertEquals(1, shownCount)
        // childCount lags the adapter until the RecyclerView lays out again, hence a separate
        // wait.
        ScannerHost.waitUntil { list.childCount == 1 }
        assertEquals(stays.address, list.getChildAt(0).text(R.id.device_address))
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun tap(list: RecyclerView, row: View) {
        val time = SystemClock.uptimeMillis()
        // The centre is taken relative to the list; a row with left 0 and width 400 gives x = 200.
        val x = row.left + row.width / 2f
        val y = row.top + row.height / 2f
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // The UP event comes 10 later at the same point, so the list treats the pair as a click on
        // that row.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0))
    }
}
