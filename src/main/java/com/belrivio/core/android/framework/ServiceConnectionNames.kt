package com.belrivio.core.android.framework

// The SDK's screens name the service connection under these names; they are all the one class.
typealias DeviceServiceConnection = ConnectionManagerServiceConnection
typealias CoreServiceConnection = ConnectionManagerServiceConnection
typealias DeviceConnection = app.address.Device
