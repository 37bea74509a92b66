/*
 * Wraps one Android BLE scan result as a scanned-device record. The constructor stores the
 * context, scan result and service info, fills in a connection code from the advertisement bytes
 * when none is given, and looks up a connect factory. Name, address, bytes and signal strength are
 * read from the current scan result, which setScanResult can replace. withCode copies the record
 * with another code.
 */
package app.bluetooth;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import app.address.MacAddress;
import app.address.ScanCallback2;
import app.address.ScanCode;
import app.address.ScanService;
import app.address.ConnectionCode;
import app.address.DeviceAddress;
import app.coroutine.bridge.CancelSignal;
import app.coroutine.bridge.Task;
import com.belrivio.core.android.R;
import app.uart.UartService;

import com.belrivio.core.android.device.BLEConnectFactory;
import com.belrivio.core.android.device.BELRIVIOHidDeviceImpl;
import com.belrivio.core.shared.device.BELRIVIODevice;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class BleScanDevice implements ScanCallback2.ScanRecord2 {
    private final Context context;
    private ScanResult scanResult;
    private final ScanService deviceInfo;
    /**
     * Fixed at construction and -127.0 by default, while getSignalStrength reads the live scan
     * result instead.
     */
    private final double rssi;
    private boolean isConnected;
    private ConnectionCode code;
    private final BLEConnectFactory deviceMonitor;
    /**
     * Taken once per object, so a copy made by withCode gets a fresh timestamp.
     */
    private final double timestamp = System.currentTimeMillis();

    private BleScanDevice(Context context, ScanResult scanResult, ScanService deviceInfo, ConnectionCode code,
            double rssi, boolean connected) {
        this.context = context;
        this.scanResult = scanResult;
        this.deviceInfo = deviceInfo;
        this.rssi = rssi;
        this.isConnected = connected;
        this.code = code;
        if (code == null) {
            // Without a given code, derive one from the last non-zero advertisement bytes.
            byte[] rawBytes = getRawBytes();
            // Zero bytes are dropped before the tail is taken: bytes ending 1, 2, 0, 3, 0, 0 keep
            // 1, 2, 3, and takeLast(5) gives at most five, fewer when the record has fewer
            // non-zero bytes.
            ArrayList<Byte> beaconValues = new ArrayList<>();
            for (byte value : rawBytes) {
                if (value != (byte) 0) {
                    beaconValues.add(value);
                }
            }
            byte[] lastBytes = CollectionsKt.toByteArray(CollectionsKt.takeLast(beaconValues, 5));
            String beaconString = new String(lastBytes, kotlin.text.Charsets.UTF_8);
            // The code is set only when the decoded tail matches this pattern, otherwise it stays
            // null.
            if (new kotlin.text.Regex("").matches(beaconString)) {
                this.code = new ScanCode(beaconString);
            }
        }
        deviceMonitor = BLEConnectFactory.Companion.getInstance(this.context);
    }

    public BleScanDevice(Context context, ScanResult scanResult, ScanService deviceInfo) {
        this(context, scanResult, deviceInfo, null, -127.0, false);
    }

    // Default-argument entry point: set bits in defaults select the arguments that take their default values.
    public BleScanDevice(Context context, ScanResult scanResult, ScanService deviceInfo, ConnectionCode code,
            double rssi, boolean connected, int defaults, DefaultConstructorMarker marker) {
        // Bit 0x8 defaults the code, 0x10 the rssi and 0x20 the connection flag; defaults = 0x18
        // passes null and -127.0 but keeps the given connected value.
        this(context, scanResult, deviceInfo, (defaults & 8) != 0 ? null : code,
                (defaults & 0x10) != 0 ? -127.0 : rssi,
                (defaults & 0x20) != 0 ? false : connected);
    }

    @Override
    public BELRIVIODevice getDevice() {
        return new BELRIVIOHidDeviceImpl(deviceInfo, this, null);
    }

    @Override
    public byte[] getRawBytes() {
        ScanRecord record = getScanRecord();
        if (record != null) {
            byte[] bytes = record.getBytes();
            if (bytes != null) {
                return bytes;
            }
        }
        // Returns an empty array when there is no record or no bytes, so the constructor's loop
        // finds nothing and no code is derived.
        return new byte[0];
    }

    @Override
    public DeviceAddress getAddress() {
        return new MacAddress(getScanResult().getDevice().getAddress());
    }

    @Override
    public double getTimestamp() {
        return timestamp;
    }

    public double getRssi() {
        return rssi;
    }

    @Override
    public String getName() {
        // An empty device name counts as missing, so the advertised name is tried next, then a
        // localized placeholder.
        if (getScanResult().getDevice().getName() != null
                && getScanResult().getDevice().getName().length() > 0) {
            return getScanResult().getDevice().getName();
        }
        ScanRecord record = getScanRecord();
        CharSequence recordName;
        if (record != null && (recordName = record.getDeviceName()) != null && recordName.length() > 0) {
            return getScanRecord().getDeviceName();
        }
        return context.getString(R.string.unknown_device);
    }

    @Override
    public int getSignalStrength() {
        return getScanResult().getRssi();
    }

    @Override
    public ConnectionCode getCode() {
        return code;
    }

    @Override
    public Task<UartService> decode(CancelSignal signal) {
        return ScanCallback2.ScanRecord2.ScanRecordDefaults.decode(this, signal);
    }

    @Override
    public boolean isValid() {
        // isConnectable exists only from API 26, and older versions treat every result as valid.
        return Build.VERSION.SDK_INT >= 26 ? getScanResult().isConnectable() : true;
    }

    @Override
    public BleScanDevice withCode(ConnectionCode code) {
        // A null code here makes the constructor derive one from the bytes again.
        return new BleScanDevice(context, scanResult, deviceInfo, code, getRssi(), isConnected);
    }

    @Override
    public BLEConnectFactory getDecoder() {
        return deviceMonitor;
    }

    public final ScanRecord getScanRecord() {
        return scanResult.getScanRecord();
    }

    public final ScanResult getScanResult() {
        return scanResult;
    }

    public final boolean isConnected() {
        return isConnected;
    }

    /**
     * Later name, address, bytes and signal strength reads use the new result, but code, rssi and
     * timestamp stay as they were.
     */
    public final void setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
    }

    public final void setConnected(boolean connected) {
        this.isConnected = connected;
    }
}
