/*
 * Static helpers that pass a throwable straight to the shared error handler and classifier, to
 * handle it, test whether it is ignorable or has a user message, or fetch that message.
 */
package app.errors;

import app.error.handling.ErrorClassifier;
import app.error.handling.ErrorExtensionsKt;

public final class ThrowableExtensionsKt {
    public static final void handle(Throwable throwable) {
        ErrorExtensionsKt.handle(throwable);
    }

    public static final boolean isIgnorable(Throwable throwable) {
        return ErrorClassifier.isIgnorable(throwable);
    }

    public static final boolean isUserPresentable(Throwable throwable) {
        return ErrorClassifier.hasUserMessage(throwable);
    }

    public static final String getUserMessage(Throwable throwable) {
        return ErrorClassifier.userMessage(throwable);
    }
}
