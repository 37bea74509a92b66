package app.address;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Subclasses use the no-argument constructor; the marker argument is never read.
 */
public abstract class ScanUtility {
    protected ScanUtility() {}

    public ScanUtility(DefaultConstructorMarker marker) {
        this();
    }
}
