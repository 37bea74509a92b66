/*
 * Backs a RecyclerView list of scanned devices, holding one entry per address. A LinkedList keeps
 * the row order, and a map keyed by address catches duplicates. Add, update, remove and clear keep
 * both collections in step. Every change redraws the whole list.
 */
package com.belrivio.core.android.device

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belrivio.core.android.R
import app.bluetooth.BleScanDevice
import app.address.ScanCallback2.ScanRecord2
import app.address.DeviceAddress
import com.belrivio.core.android.device.DeviceListAdapter.DeviceViewHolder
import java.util.LinkedList

/** Adapter for holding devices in a RecyclerView. */
internal class DeviceListAdapter(private val context: Context) :
    RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder>() {
    /**
     * devices keeps display order for adapter positions, and devicesByAddress allows one record
     * per address.
     */
    private val devices = LinkedList<ScanRecord2>()
    private val devicesByAddress = HashMap<DeviceAddress, ScanRecord2>()

    /**
     * A record whose address is not in the map is ignored, so both collections stay in step.
     */
    fun removeDevice(scanRecord: ScanRecord2) {
        if (devicesByAddress.containsKey(scanRecord.address)) {
            devicesByAddress.remove(scanRecord.address)
            // Matches by address, not identity, because the stored record may be a different
            // object from the one passed in.
            devices.removeAll { it.address == scanRecord.address }
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return devices.size
    }

    override fun getItemId(position: Int): Long {
        // The id equals the row position, e.g. the third row has id 2, so ids shift when a row
        // above is removed.
        return position.toLong()
    }

    fun addOrUpdateDevice(device: ScanRecord2) {
        // For a known address the stored record and its row are kept. Only scanResult is copied,
        // and only when both records are BleScanDevice; the new record's other fields are dropped.
        if (devicesByAddress.containsKey(device.address)) {
            if (device is BleScanDevice) {
                (devicesByAddress.get(device.address) as? BleScanDevice)?.scanResult =
                    device.scanResult
            }
        } else {
            devicesByAddress[device.address] = device
            devices.add(device)
        }

        // Runs for updates as well as inserts, since a copied scanResult can change the signal
        // strength shown.
        notifyDataSetChanged()
    }

    fun clear() {
        devices.clear()
        devicesByAddress.clear()
        notifyDataSetChanged()
    }

    fun getDevice(position: Int): ScanRecord2? {
        // Returns null for an out-of-range position, and onBindViewHolder then leaves the holder's
        // views unchanged.
        return devices.getOrNull(position)
    }

    override fun onBindViewHolder(holder: DeviceViewHolder, position: Int) {
        getDevice(position)?.let { device ->
            holder.addressView.text = device.address.toString()
            // An empty name falls back to the unknown_name string resource.
            holder.nameView.text = if (device.name.length > 0) {
                device.name
            } else {
                context.getString(R.string.unknown_name)
            }

            holder.rssiView.text = device.signalStrength.toString()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeviceViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; the cast requires
        // the layout's root to be a LinearLayout.
        val view =
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.device_item, parent, false) as LinearLayout

        return DeviceViewHolder(view)
    }

    /**
     * Looks up the three views once per holder, so later binds reuse them without searching again.
     */
    class DeviceViewHolder(private val linearLayout: LinearLayout) : RecyclerView.ViewHolder(linearLayout) {
        val nameView: TextView = linearLayout.findViewById(R.id.device_name)
        val addressView: TextView = linearLayout.findViewById(R.id.device_address)
        val rssiView: TextView = linearLayout.findViewById(R.id.device_rssi)
    }
}
