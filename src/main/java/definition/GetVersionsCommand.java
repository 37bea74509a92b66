package definition;

import app.coroutine.bridge.CancelSignal;
import app.mellanor.record.Payload;
import device.protocol.DeviceVersions;
import sdk.util.time.Duration;

import kotlin.jvm.internal.Intrinsics;

public final class GetVersionsCommand extends Command<DeviceVersions> {
    public GetVersionsCommand(CancelSignal cancelSignal) {
        super("GetVersions", Payload.Companion.empty(), DeviceVersions.VersionParser.INSTANCE, cancelSignal);
        boolean z = true;
        // If a minimum is set, it is raised to at least two seconds. A larger minimum is left as
        // it is.
        if (getMinimumVersion() == null) {
            z = false;
        }
        if (z) {
            Duration minimumVersion = getMinimumVersion();
            Intrinsics.checkNotNull(minimumVersion);
            if (Duration.compare(minimumVersion.toSeconds(), Duration.Companion.seconds(2)) < 0) {
                setMinimumVersion(Duration.fromSeconds(Duration.Companion.seconds(2)));
            }
        }
    }
}
