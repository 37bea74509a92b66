/*
 * Keeps devices keyed by address, plus an index from each device's scan-record code to its address
 * so that a device can be found by its code. putDevice is the only writer and keeps both maps in
 * step: passing null removes the device together with its code. A code already held by any
 * registered device raises DuplicateCodeException, even when that device is the one being
 * replaced.
 */
package app.connection.manager

import app.address.ScannerDevice
import app.address.ConnectionCode
import app.address.DeviceAddress
import ble.exception.DuplicateCodeException

open class DeviceRegistry {

    private val devicesByAddress = hashMapOf<DeviceAddress, ScannerDevice>()
    private val addressesByCode = hashMapOf<ConnectionCode, DeviceAddress>()

    fun findDeviceByCode(code: ConnectionCode): ScannerDevice? {
        val address = addressesByCode[code] ?: return null
        return devicesByAddress[address]
    }

    fun getDevice(address: DeviceAddress): ScannerDevice? {
        return devicesByAddress[address]
    }

    val connectedDevices: Set<ScannerDevice> get() {
        // A device that is still connecting counts as connected here; each call returns a new set.
        return devicesByAddress.values.filter { it.isConnected || it.isConnecting }.toHashSet()
    }

    val allDevices: Set<ScannerDevice> get() {
        return devicesByAddress.values.toHashSet()
    }

    val deviceCount: Int get() {
        return allDevices.size
    }

    fun putDevice(address: DeviceAddress, device: ScannerDevice?) {
        if (device == null) {
            val old = devicesByAddress[address]
            // Dropping the old device's code from the index lets that code be registered again
            // later.
            if (old != null) {
                old.scanRecord.code?.let { addressesByCode.remove(it) }
            }
            devicesByAddress.remove(address)
            return
        }

        device.scanRecord.code?.let { code ->
            val deviceWithCode = findDeviceByCode(code)
            // The throw happens before either map changes, so a rejected device leaves the
            // registry as it was.
            if (deviceWithCode != null)
                throw DuplicateCodeException("The device with address $address has the same code as ${findDeviceByCode(code)?.deviceType}")
            addressesByCode[code] = address
        }
        // The replaced device's code no longer names this address.
        devicesByAddress[address]?.scanRecord?.code?.let { addressesByCode.remove(it) }
        devicesByAddress[address] = device
    }
}
