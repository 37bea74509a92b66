package com.belrivio.core.shared.platform;

/**
 * Fetches Platform's logger again on every call instead of keeping one, so it always uses whatever
 * Platform returns at that moment.
 */
public final class PlatformLogger
    implements Logger
{
    public static final PlatformLogger INSTANCE = new PlatformLogger();
    
    private PlatformLogger() {}
    
    @Override
    public void debug(String tag, String message)
    {
        Platform.INSTANCE.getLogger().debug(tag, message);
    }
    
    @Override
    public void error(String tag, String message, Throwable throwable)
    {
        Platform.INSTANCE.getLogger().error(tag, message, throwable);
    }
    
    @Override
    public void info(String tag, String message)
    {
        Platform.INSTANCE.getLogger().info(tag, message);
    }
    
    @Override
    public e.m.c.b.f.e_2<e.n.d.d.e_2> collectLogs(e.m.c.b.e.b source)
    {
        return Platform.INSTANCE.getLogger().collectLogs(source);
    }
}
