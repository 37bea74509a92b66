/*
 * Callback contract for tagged text messages, thrown errors and keyed events with a success flag.
 * Only the message tag may be null.
 */
package app.events;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listener for messages, errors and events.
 */
public interface EventListener {
    public void onMessage(@Nullable String tag, @NotNull String message);
    public void onError(@NotNull Throwable e);
    public void onEvent(@NotNull String key, boolean success);
}
