package app.address;

/**
 * Interface for receiving only device events
 */
public interface DeviceEventListener extends DeviceListener {}
