/*
 * Both directions go through text, since each side's toString is parsed by the other side's
 * fromString.
 */
package app.util;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

import numeric.CharacteristicId;

import org.jetbrains.annotations.NotNull;

/**
 * Converts between java.util.UUID and the common uuid type.
 */

public final class UuidConversionsKt {
    @NotNull
    public static final CharacteristicId toCommonUuid(@NotNull UUID receiver) {
        // A null receiver fails here, naming the parameter.
        Intrinsics.checkNotNullParameter(receiver, "$this$uuid");
        CharacteristicId.Companion companion = CharacteristicId.Companion;
        String text = receiver.toString();
        Intrinsics.checkNotNullExpressionValue(text, "this.toString()");
        return companion.fromString(text);
    }

    @NotNull
    public static final UUID toJavaUuid(@NotNull CharacteristicId receiver) {
        Intrinsics.checkNotNullParameter(receiver, "$this$uuid");
        // UUID.fromString throws IllegalArgumentException when the text isn't in UUID's dashed
        // hexadecimal form.
        UUID uuid = UUID.fromString(receiver.toString());
        Intrinsics.checkNotNullExpressionValue(uuid, "UUID.fromString(this.toString())");
        return uuid;
    }
}
