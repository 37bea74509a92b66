/*
 * Requests the device versions under GetVersions with an empty payload, parsing the reply as
 * DeviceVersions.
 */
package definition;

import app.coroutine.bridge.CancelSignal;
import app.mellanor.record.Payload;
import device.protocol.DeviceVersions;

import kotlin.jvm.internal.Intrinsics;

public final class GetVersionsCommand extends Command<DeviceVersions> {
    public GetVersionsCommand(CancelSignal cancelSignal) {
        super("GetVersions", Payload.Companion.empty(), DeviceVersions.VersionParser.instance, cancelSignal);
        boolean z = true;
        // A minimum version already set below 2.0 is raised to 2.0; one of 3.0 is kept, and a null
        // one stays null.
        if (getMinimumVersion() == null) {
            z = false;
        }
        if (z) {
            Double minimumVersion = getMinimumVersion();
            Intrinsics.checkNotNull(minimumVersion);
            if (Double.compare(minimumVersion, 2.0) < 0) {
                setMinimumVersion(2.0);
            }
        }
    }
}
