/*
 * Pairs a scan record with whether it was found or lost, the value passed to
 * ScanJobCallback.onScanResult. Equality and hashing combine both fields and accept nulls, so two
 * infos with the same type and equal records compare equal.
 */
package app.scan.job;

import app.address.ScanCallback2;

import kotlin.jvm.internal.Intrinsics;

/**
 * An immutable container storing a scan result and its type
 */
public final class ScanResultInfo {
	private final ScanResultType type;
	private final ScanCallback2.ScanRecord2 scanResult;

	public ScanResultInfo(ScanResultType type, ScanCallback2.ScanRecord2 scanResult) {
		this.type = type;
		this.scanResult = scanResult;
	}

	public final ScanCallback2.ScanRecord2 getScanResult() {
		return scanResult;
	}

	public final ScanResultType getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (this != o) {
			if (o instanceof ScanResultInfo) {
				ScanResultInfo other = (ScanResultInfo) o;
				if (Intrinsics.areEqual(type, other.type) && Intrinsics.areEqual(scanResult, other.scanResult)) {
					return true;
				}
			}
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		ScanResultType type = this.type;
		// The type's hash is multiplied by 31 before the record's is added; a null field
		// contributes 0, so an info with both fields null hashes to 0.
		int result = (type != null ? type.hashCode() : 0) * 31;
		ScanCallback2.ScanRecord2 scanResult = this.scanResult;
		return result + (scanResult != null ? scanResult.hashCode() : 0);
	}

	@Override
	public String toString() {
		return "ScanResultInfo(type=" + type + ", scanResult=" + scanResult + ")";
	}

	/**
	 * Whether a scan result of type [ScanCallback2.ScanRecord2] was found or lost
	 */
	public enum ScanResultType {
		FOUND,
		LOST
	}
}
