/*
 * Abstract base for connect codes; subclasses like ScanCode reach it through the marker
 * constructor.
 */
package app.address;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ConnectionCode {
    private ConnectionCode() {}

    public ConnectionCode(DefaultConstructorMarker marker) {
        this();
    }
}
