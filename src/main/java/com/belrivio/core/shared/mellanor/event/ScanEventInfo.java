package com.belrivio.core.shared.mellanor.event;

public interface ScanEventInfo
{
    int getCode();
    
    boolean isEnabled();
}
