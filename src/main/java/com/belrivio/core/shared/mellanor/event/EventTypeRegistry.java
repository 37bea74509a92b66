package com.belrivio.core.shared.mellanor.event;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * All state here is static and shared by every caller. The map keeps registration order, and
 * nothing here synchronizes access.
 */
final class EventTypeRegistry
{
    private static e.m.c.b.h.e.b currentType;
    public static final EventTypeRegistry INSTANCE = new EventTypeRegistry();
    private static final Map<e.m.c.b.h.e.b, ExtendedScanEvent.Descriptor> registry = new LinkedHashMap<>();
    
    private EventTypeRegistry() {}
    
    public final e.m.c.b.h.e.b getCurrentType()
    {
        return currentType;
    }
    
    public final Map<e.m.c.b.h.e.b, ExtendedScanEvent.Descriptor> getRegistry()
    {
        return registry;
    }
    
    public final void setCurrentType(e.m.c.b.h.e.b type)
    {
        currentType = type;
    }
}
