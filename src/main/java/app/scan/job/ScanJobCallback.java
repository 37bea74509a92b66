package app.scan.job;

/**
 * A plain old callback interface for ScanJobImpl results
 */
public interface ScanJobCallback {
	void onError(Throwable error);

	/**
	 * Receives each result tagged with whether it was found or lost.
	 */
	void onScanResult(ScanResultInfo context);
}
