/*
 * Gives each holder instance its own kotlinx coroutine Mutex, created unlocked, so callers that
 * share one holder can serialize suspending work on it.
 */
package app.atomic;

import kotlinx.coroutines.sync.Mutex;
import kotlinx.coroutines.sync.MutexKt;

import org.jetbrains.annotations.NotNull;

/**
 * Holds an unlocked coroutine Mutex.
 */
public final class MutexHolder {
    @NotNull private final Mutex mutex = MutexKt.Mutex(false);
    @NotNull
    public final Mutex getMutex() {
        return this.mutex;
    }
}
