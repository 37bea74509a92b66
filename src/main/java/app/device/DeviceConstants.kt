package app.device

/** Default values of the device's protocol. */
class DeviceConstants private constructor() {
    fun defaultScale(): Double = defaultScaleFactor

    companion object {
        val shared = DeviceConstants()

        /** The scale factor stored with a response when none is given. */
        val defaultScaleFactor: Double = 1.0
    }
}
