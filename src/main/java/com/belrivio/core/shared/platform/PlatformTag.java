package com.belrivio.core.shared.platform;

/**
 * Marker interface with no members.
 */
public interface PlatformTag
{
}
