/*
 * Lists the platform kinds: Windows on the JVM, native Windows, Android, and UNKNOWN.
 */
package com.belrivio.core.shared.platform;

public enum PlatformType
{
    UNKNOWN,
    WINDOWS_JVM,
    WINDOWS_NATIVE,
    ANDROID;
    
}
