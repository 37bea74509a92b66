package com.belrivio.core.shared.platform;

public interface Logger
{
    void debug(String tag, String message);
    
    void error(String tag, String message, Throwable throwable);
    
    void info(String tag, String message);
    
    e.m.c.b.f.e_2<e.n.d.d.e_2> collectLogs(e.m.c.b.e.b source);
}
