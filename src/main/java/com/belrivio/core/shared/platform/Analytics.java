/*
 * Defines where analytics calls go: boolean user properties, custom key values, caught exceptions,
 * and named events with string parameters.
 */
package com.belrivio.core.shared.platform;

import java.util.Map;

public interface Analytics
{
    Companion COMPANION = Companion.INSTANCE;

    void setUserProperty(String key, boolean value);

    void setCustomValue(String key, String value);

    void recordException(Throwable throwable);

    void trackEvent(String name, Map<String, String> parameters);

    final class DefaultImpls
    {
        /**
         * Calls trackEvent and passes null for the parameters when bit 2 of mask is set. Any
         * non-null superCall is rejected with UnsupportedOperationException.
         */
        public static void trackEvent$default(Analytics analytics, String name, Map parameters, int mask, Object superCall)
        {
            if (superCall != null)
            {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: trackEvent");
            }
            analytics.trackEvent(name, (mask & 2) != 0 ? null : parameters);
        }
    }

    final class Companion
    {
        static final Companion INSTANCE = new Companion();

        private Companion() {}
    }
}
