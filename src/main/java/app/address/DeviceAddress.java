package app.address;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Subclasses use the no-argument constructor; the marker argument is never read.
 */
public abstract class DeviceAddress {
    protected DeviceAddress() {}

    public DeviceAddress(DefaultConstructorMarker marker) {
        this();
    }
}
