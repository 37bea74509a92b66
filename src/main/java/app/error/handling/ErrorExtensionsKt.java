/*
 * Static helpers that take the throwable as their first argument. handle records the throwable
 * through the analytics object from Platform. The other three delegate to ErrorClassifier, so an
 * installed ErrorHook applies to them as well.
 */
package app.error.handling;

import com.belrivio.core.shared.platform.Platform;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorExtensionsKt {
  public static final void handle(final Throwable throwable) {

    Intrinsics.checkNotNullParameter(throwable, "$this$handle");
    // CancelSignal.cancel sends failing listeners' exceptions here, so they are recorded rather
    // than thrown.
    Platform.INSTANCE.getAnalytics().recordException(throwable);
  }

  public static final String userMessage(final Throwable throwable) {

    Intrinsics.checkNotNullParameter(throwable, "$this$userMessage");
    return ErrorClassifier.userMessage(throwable);
  }

  public static final String developerMessage(final Throwable throwable) {

    Intrinsics.checkNotNullParameter(throwable, "$this$developerMessage");
    return ErrorClassifier.developerMessage(throwable);
  }

  public static final boolean isIgnorable(final Throwable throwable) {

    Intrinsics.checkNotNullParameter(throwable, "$this$isIgnorable");
    return ErrorClassifier.isIgnorable(throwable);
  }
}
