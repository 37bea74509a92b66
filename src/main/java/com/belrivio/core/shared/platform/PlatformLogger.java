/*
 * Gives static access to logging. Each call is forwarded to the Logger returned by
 * Platform.INSTANCE.getLogger() at that moment, so the logger is looked up again on every call
 * rather than kept here.
 */
package com.belrivio.core.shared.platform;

public final class PlatformLogger
{
    public static final PlatformLogger INSTANCE = new PlatformLogger();
    
    private PlatformLogger() {}
    
    public static void debug(String tag, String message)
    {
        Platform.INSTANCE.getLogger().debug(tag, message);
    }
    
    public static void error(String tag, String message, Throwable throwable)
    {
        Platform.INSTANCE.getLogger().error(tag, message, throwable);
    }
    
    public static void info(String tag, String message)
    {
        Platform.INSTANCE.getLogger().info(tag, message);
    }
    
    public static app.coroutine.bridge.Task<java.io.File> exportLogToFile(app.connection.manager.ConnectionManager source)
    {
        return Platform.INSTANCE.getLogger().exportLogToFile(source);
    }

    /** The log export, as the About screen names it. */
    public static app.coroutine.bridge.Task<java.io.File> createEventSink(app.connection.manager.ConnectionManager source)
    {
        // Adds no behavior of its own and returns whatever Task exportLogToFile returns for the
        // same source.
        return exportLogToFile(source);
    }
}
