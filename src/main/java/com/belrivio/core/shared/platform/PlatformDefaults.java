/*
 * Declares an interface with no members whose companion holds one instance and a private anonymous
 * default implementation.
 */
package com.belrivio.core.shared.platform;

public interface PlatformDefaults
{
    Companion COMPANION = Companion.INSTANCE;
    
    final class Companion
    {
        static final Companion INSTANCE = new Companion();
        private static final PlatformDefaults DEFAULT = new PlatformDefaults() {};
        
        private Companion() {}
    }
}
