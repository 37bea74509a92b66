/*
 * Declares tagged debug, info and error logging, plus exporting the log to a file as a Task given
 * a ConnectionManager.
 */
package com.belrivio.core.shared.platform;

public interface Logger
{
    void debug(String tag, String message);
    
    void error(String tag, String message, Throwable throwable);
    
    void info(String tag, String message);
    
    app.coroutine.bridge.Task<java.io.File> exportLogToFile(app.connection.manager.ConnectionManager connectionManager);
}
