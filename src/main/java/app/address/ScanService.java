/*
 * Starts scan jobs that report to a callback; each job can be stopped, retargeted or given a fresh
 * timeout.
 */
package app.address;

public interface ScanService {
    ScanJob startJob(ScanCallback2 callback, long timeoutMillis, boolean continuous, ConnectionCode target);

    boolean isEnabled();

    interface ScanJob {
        boolean isActive();

        void resetTimeout(long timeoutMillis);

        void setTarget(ConnectionCode target);

        void stop();
    }
}
