/*
 * One scan job registered with a shared scanner; it filters the scanner's found, lost and matched
 * records and forwards them to its ScanCallback2 delegate. The constructor calls resetTimeout,
 * which marks the job active, adds it to the scanner and, for a positive timeout, schedules a
 * delayed stop. setActive(false) cancels that pending delay and removes the job, so stop() and the
 * timeout both end registration through it. With a target set, only fresh records whose decoded
 * bytes contain the target's text are reported.
 */
package app.scan.job;

import app.address.ScanCallback2;
import app.address.ScanService;
import app.address.ConnectionCode;
import app.coroutine.bridge.Task;

import com.belrivio.core.shared.util.CodecExtensionsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class ScanJobImpl implements ScanService.ScanJob {
	private boolean active;
	private Task<Unit> timeoutSubscription;
	private final ScanCallback2 delegate;
	private long timeoutMillis;
	private final boolean continuous;
	private ConnectionCode target;
	private final ScannerWithScanJobsAndCache scanner;
	private double startTime;

	public ScanJobImpl(ScanCallback2 delegate, long timeoutMillis, boolean continuous, ConnectionCode target, ScannerWithScanJobsAndCache scanner) {
		this.delegate = delegate;
		this.timeoutMillis = timeoutMillis;
		this.continuous = continuous;
		this.target = target;
		this.scanner = scanner;
		startTime = System.currentTimeMillis();
		resetTimeout(this.timeoutMillis);
	}

	@Override
	public boolean isActive() {
		return active;
	}

	@Override
	public void resetTimeout(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
		startTime = System.currentTimeMillis();
		// Only the first activation adds the job, so resetting a running job does not register it
		// twice.
		if (!isActive()) {
			setActive(true);
			scanner.addJob(this);
		}
		// An earlier timeout no longer applies.
		if (timeoutSubscription != null) {
			timeoutSubscription.cancel();
		}
		// A zero or negative timeout schedules nothing, so the job runs until stopped.
		if (timeoutMillis > 0L) {
			// stops the job once the timeout elapses
			final class TimeoutHandler extends Lambda implements Function1 {
				TimeoutHandler() {
					super(1);
				}

				public final void onTimeout(Unit it) {
					if (ScanJobImpl.this.isActive()) {
						ScanJobImpl.this.stop();
					}
				}

				@Override
				public Object invoke(Object o) {
					onTimeout((Unit) o);
					return Unit.INSTANCE;
				}
			}
			timeoutSubscription = Task.Companion.delay(timeoutMillis).onSuccess(new TimeoutHandler());
		}
	}

	@Override
	public void setTarget(ConnectionCode target) {
		this.target = target;
	}

	public final ScanCallback2 getDelegate() {
		return delegate;
	}

	public ConnectionCode getTarget() {
		return target;
	}

	public final boolean getContinuous() {
		return continuous;
	}

	public final boolean isContinuous() {
		return continuous;
	}

	public final ScanCallback2 getCallback() {
		return delegate;
	}

	/** A record that was lost goes to the callback as an updated record. */
	public final void onDeviceLost(ScanCallback2.ScanRecord2 device) {
		delegate.onScanRecordUpdated(this, device);
	}

	public final void onDeviceFound(ScanCallback2.ScanRecord2 device) {
		if (getTarget() == null) {
			delegate.onScanFound(this, device);
		}
	}

	public final void onDeviceMatch(ScanCallback2.ScanRecord2 device) {
		// Only valid records named exactly "HS 50" or "HSD50" on an active job pass; a null name
		// matches neither.
		if (isActive() && device.isValid() && (Intrinsics.areEqual(device.getName(), "HS 50") || Intrinsics.areEqual(device.getName(), "HSD50"))) {
			ScanCallback2 callback;
			if (getTarget() != null) {
				// ignore results older than the scanner's cache duration
				if (device.getTimestamp() <= System.currentTimeMillis() - ScannerWithScanJobsAndCache.Companion.getCacheDuration()) {
					return;
				}
				// The raw bytes become a string through the codec's default arguments and are
				// searched for the target's toString text, for a ScanCode its five characters.
				String scanRecord = CodecExtensionsKt.decode$default(device.getRawBytes(), null, 2, null);
				ConnectionCode code = getTarget();
				if (code == null || !scanRecord.contains(code.toString())) {
					return;
				}
				callback = delegate;
				device = device.withCode(code);
			} else {
				callback = delegate;
			}
			callback.onScanResult(this, device);
		}
	}

	/**
	 * Turning the job off cancels any pending timeout and removes it from the scanner; turning it
	 * on only sets the flag, leaving registration to resetTimeout.
	 */
	public void setActive(boolean active) {
		this.active = active;
		if (!active) {
			Task<Unit> subscription = timeoutSubscription;
			if (subscription != null) {
				subscription.cancel();
			}
			scanner.removeJob(this);
		}
	}

	@Override
	public void stop() {
		setActive(false);
		delegate.onScanStopped(this, ScanCallback2.ScanStopReason.StoppedByUser);
		scanner.removeJob(this);
	}
}
