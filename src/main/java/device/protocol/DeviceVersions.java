/*
 * Holds the version strings a device reports and turns them into display entries.
 * VersionParser.instance reads up to eight length-prefixed text entries, in a fixed order, from
 * the response's request payload. It keeps its read position, payload and validity flag in static
 * fields that parse resets before each run. A missing or malformed required entry becomes a
 * placeholder version and clears the validity flag instead of failing; only the touch controller
 * entry may be absent and then stays null.
 */
package device.protocol;

import app.mellanor.record.Payload;
import app.mellanor.record.PayloadDecoder;

import ble.exception.ProtocolMessageException;

import com.belrivio.core.shared.platform.ComponentRegistry.ComponentInfo;
import com.belrivio.core.shared.platform.PlatformLogger;
import com.belrivio.core.shared.util.Version;

import app.device.DeviceConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.IntRange;

public final class DeviceVersions {
    private final Version firmwareVersion;
    private final Version hardwareVersion;
    private final Version loaderVersion;
    private final Version protocolVersion;
    /**
     * Not final: the setters can replace both BLE values after parsing, and getVersionList reads
     * whatever is current, so both must stay non-null for it to succeed.
     */
    private Version bleFirmwareVersion;
    private Version bleVersion;
    private final Version imagerVersion;
    private final Version touchControllerVersion;
    /**
     * False when parse had to substitute a placeholder for any required entry.
     */
    private final boolean valid;
    private final double scaleFactor;

    private DeviceVersions(Version firmwareVersion, Version hardwareVersion, Version loaderVersion, Version protocolVersion, Version bleFirmwareVersion, Version bleVersion, Version imagerVersion, Version touchControllerVersion, boolean valid, double scaleFactor) {
        this.firmwareVersion = firmwareVersion;
        this.hardwareVersion = hardwareVersion;
        this.loaderVersion = loaderVersion;
        this.protocolVersion = protocolVersion;
        this.bleFirmwareVersion = bleFirmwareVersion;
        this.bleVersion = bleVersion;
        this.imagerVersion = imagerVersion;
        this.touchControllerVersion = touchControllerVersion;
        this.valid = valid;
        this.scaleFactor = scaleFactor;
    }

    // default-arguments constructor: bits in defaultsMask select the default values
    public DeviceVersions(Version firmwareVersion, Version hardwareVersion, Version loaderVersion, Version protocolVersion, Version bleFirmwareVersion, Version bleVersion, Version imagerVersion, Version touchControllerVersion, boolean valid, double scaleFactor, int defaultsMask, DefaultConstructorMarker marker) {
        // Bit 128 forces the touch controller version to null, bit 256 forces valid to true and
        // bit 512 takes the default scale factor; parse passes 512, so its 0.0 is replaced by
        // DeviceConstants.Companion.getDefaultScaleFactor().
        this(firmwareVersion, hardwareVersion, loaderVersion, protocolVersion, bleFirmwareVersion, bleVersion, imagerVersion, (defaultsMask & 128) != 0 ? null : touchControllerVersion, (defaultsMask & 256) != 0 ? true : valid, (defaultsMask & 512) != 0 ? DeviceConstants.Companion.getDefaultScaleFactor() : scaleFactor);
    }

    public final Version getBleVersion() {
        return this.bleVersion;
    }

    /**
     * Builds seven entries in a fixed order, plus an eighth for the touch controller only when
     * that version is present. Imager and BLE firmware use the whole version text, while the
     * others split it into base version and build number.
     */
    public final List<ComponentInfo> getVersionList() {
        ArrayList<ComponentInfo> list = new ArrayList<>();
        list.add(new ComponentInfo("HS 50 Hardware Version", "", "", false, this.hardwareVersion.getBaseVersion(), Integer.valueOf(this.hardwareVersion.getBuildNumber())));
        list.add(new ComponentInfo("HS 50 Firmware", "", "", false, this.firmwareVersion.getBaseVersion(), Integer.valueOf(this.firmwareVersion.getBuildNumber())));
        list.add(new ComponentInfo("HS 50 Loader Version", "", "", false, this.loaderVersion.getBaseVersion(), Integer.valueOf(this.loaderVersion.getBuildNumber())));
        list.add(new ComponentInfo("HS 50 Protocol Version", "", "", false, this.protocolVersion.getBaseVersion(), Integer.valueOf(this.protocolVersion.getBuildNumber())));
        list.add(new ComponentInfo("HS 50 Imager Version", "", "", false, this.imagerVersion.getVersion()));
        list.add(new ComponentInfo("HS 50 BLE Version", "", "", false, this.bleVersion.getBaseVersion(), Integer.valueOf(this.bleVersion.getBuildNumber())));
        list.add(new ComponentInfo("HS 50 BLE FW-Version", "", "", false, this.bleFirmwareVersion.getVersion()));
        Version touchControllerVersion = this.touchControllerVersion;
        if (touchControllerVersion != null) {
            list.add(new ComponentInfo("HS 50 Touch Controller Version", "", "", false, touchControllerVersion.getVersion()));
        }

        return list;
    }

    public final Version getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public final Version getHardwareVersion() {
        return this.hardwareVersion;
    }

    public final Version getImagerVersion() {
        return this.imagerVersion;
    }

    public final Version getLoaderVersion() {
        return this.loaderVersion;
    }

    public final Version getProtocolVersion() {
        return this.protocolVersion;
    }

    public final double getScaleFactor() {
        return this.scaleFactor;
    }

    public final Version getTouchControllerVersion() {
        return this.touchControllerVersion;
    }

    public final void setBleVersion(Version bleVersion) {
        this.bleVersion = bleVersion;
    }

    public final void setBleFirmwareVersion(Version bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
    }

    @Override
    public String toString() {
        StringBuilder str = new StringBuilder();
        Iterator<ComponentInfo> iterator = this.getVersionList().iterator();

        while (iterator.hasNext()) {
            ComponentInfo info = iterator.next();
            str.append(info.toString() + "\n");
        }

        return str.toString();
    }

    public static final class VersionParser implements ResponseParser<DeviceVersions> {
        public static final VersionParser instance = new VersionParser();
        /**
         * Read position in currentPayload; shared by every call through the single instance and
         * reset to 0 at the start of parse.
         */
        private static int offset;
        private static Payload currentPayload;
        private static boolean allValid = true;

        private VersionParser() {
        }

        // reads the next entry: a two-byte length followed by the version text
        private final Version parseVersion(boolean release, boolean optional) {
            Version version;
            try {
                // Past the end, an optional entry yields null and leaves the validity flag alone,
                // while a required one yields the placeholder "00.00" and marks the set invalid.
                if (currentPayload.getSize() <= offset) {
                    if (optional) {
                        return null;
                    }

                    allValid = false;
                    return new Version("00.00", false);
                }

                // The two length bytes sit at offset and offset + 1; offset then moves past them
                // even if the check below rejects the entry.
                int length = PayloadDecoder.decodeInt(currentPayload.slice(new IntRange(offset, offset + 1)));
                offset += 2;

                // A zero or negative length, or one running past the end, is rejected; with offset
                // 4 after the prefix and length 5, the payload needs at least 9 bytes.
                if (currentPayload.getSize() < offset + length || length <= 0) {
                    if (optional) {
                        return null;
                    }

                    allValid = false;
                    return new Version("00.00-00", false);
                }

                byte[] bytes = currentPayload.slice(new IntRange(offset, length + offset - 1)).getBytes();
                Collection<Byte> mapped = new ArrayList<>(bytes.length);
                for (byte value : bytes) {
                    // 0xFF bytes are read as '0'
                    mapped.add(value == -1 ? (byte) 48 : value);
                }

                bytes = CollectionsKt.toByteArray(mapped);
                String text = new Payload(bytes, null, 2, null).toString();
                // Moved past the text before Version is built, so if Version rejects the text with
                // NumberFormatException, the retry starts one byte past this entry.
                offset += length;
                return new Version(text, release);
            } catch (NumberFormatException e) {
                // This handler comes before the IllegalArgumentException one because
                // NumberFormatException is its subclass; recovery skips one byte and reads again.
                PlatformLogger.info("DeviceVersions", "Not Valid Number, trying next index");
                allValid = false;
                ++offset;
                // The retry always uses release false and optional false, so even the touch
                // controller entry ends up as a Version here. Recursion ends because each round
                // moves offset forward until the end-of-payload check returns.
                version = this.parseVersion(false, false);
            } catch (IllegalArgumentException e) {
                PlatformLogger.info("DeviceVersions", "Illegal argument");
                allValid = false;
                // Unlike the number case, the read position stays where the failure happened, so
                // the next entry starts from there.
                version = new Version("00.00-00000000", false);
            }

            return version;
        }

        @Override
        public DeviceVersions parse(ParsedResponse<DeviceVersions> response) {
            try {
                try {
                    // These three statics must be reset before the first parseVersion call, since
                    // they still hold the previous run's values.
                    offset = 0;
                    currentPayload = response.getRequestPayload();
                    allValid = true;
                    // Entries are read in this fixed order; only imager and touch controller are
                    // requested with release true, and only the touch controller may be missing.
                    Version firmwareVersion = this.parseVersion(false, false);
                    Version hardwareVersion = this.parseVersion(false, false);
                    Version loaderVersion = this.parseVersion(false, false);
                    Version protocolVersion = this.parseVersion(false, false);
                    Version bleFirmwareVersion = this.parseVersion(false, false);
                    Version bleVersion = this.parseVersion(false, false);
                    Version imagerVersion = this.parseVersion(true, false);
                    Version touchControllerVersion = this.parseVersion(true, true);
                    return new DeviceVersions(firmwareVersion, hardwareVersion, loaderVersion, protocolVersion, bleFirmwareVersion, bleVersion, imagerVersion, touchControllerVersion, allValid, 0.0D, 512, null);
                } catch (IllegalArgumentException e) {
                    // Failures that parseVersion does not absorb are wrapped as
                    // ProtocolMessageException carrying the payload.
                    Payload payload = response.getRequestPayload();
                    throw new ProtocolMessageException("Wrong Version format", payload, e);
                } catch (IndexOutOfBoundsException e) {
                    Payload payload = response.getRequestPayload();
                    throw new ProtocolMessageException("Wrong Version format", payload, e);
                }
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // lets checked exceptions pass without a throws clause
        @SuppressWarnings("unchecked")
        private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }
}
