package app.address

import com.belrivio.core.shared.device.BELRIVIODevice

// The device class is imported under these names; they all name the one class that holds the code.
typealias BelrivioDevice = BELRIVIODevice
typealias ScannerDevice = BELRIVIODevice
typealias Device = BELRIVIODevice
typealias DeviceImpl = BelrivioDeviceImpl
