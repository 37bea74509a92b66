/*
 * Trims a list from its front so that only the last num elements remain, which gives first-in
 * first-out eviction.
 */
package app.atomic;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

/** FIFO fixed size */
public final class ListExtensionsKt {
    public static final <T> void trimToMax(@NotNull List<T> receiver, int num) {
        Intrinsics.checkNotNullParameter(receiver, "$this$popUntilMax");
        // For example, size 5 and num 3 removes index 0 twice. A negative num empties the list,
        // and the size check then ends the loop.
        while (receiver.size() > num && receiver.size() > 0) {
            receiver.remove(0);
        }
    }
}
