/*
 * Builds an identity string: the revision formatted by toHexByteString, then the series, then the
 * suffix.
 */
package device.identity;

import app.cysazo.number.FstpNumberKt;

public final class DeviceIdentity {
    private String series;
    private int revision;
    private String suffix;

    public final String getIdentity() {
        return String.valueOf(FstpNumberKt.toHexByteString(this.revision)) + this.series + this.suffix;
    }
}
