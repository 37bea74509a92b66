package app.firmware

import app.address.BelrivioDevice
import textprotocolapi.MellaNorApi
import com.belrivio.core.shared.util.Version

suspend fun BelrivioDevice.supportsMultiUpdate(): Boolean {
    val deviceVersions = MellaNorApi.getDeviceVersionsTask(connectionManager).await()
    // True for protocol version 0.13 and newer, including 0.13 itself.
    return !(deviceVersions.protocolVersion < Version("0.13"))
}
