package app.errors;

import com.belrivio.core.shared.platform.Platform;

import app.error.handling.ErrorClassifier;

public final class ThrowableExtensionsKt {
    public static final void handle(Throwable throwable) {
        Platform.Companion.getInstance().handleError(throwable);
    }

    public static final boolean isIgnorable(Throwable throwable) {
        return ErrorClassifier.isIgnorable(throwable);
    }

    public static final boolean isUserPresentable(Throwable throwable) {
        return ErrorClassifier.isUserPresentable(throwable);
    }

    public static final String getUserMessage(Throwable throwable) {
        return ErrorClassifier.userMessage(throwable);
    }
}
