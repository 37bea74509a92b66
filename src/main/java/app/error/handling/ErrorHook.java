/*
 * Override point for ErrorClassifier; only userMessage must be implemented. By default
 * developerMessage and isIgnorable return null, meaning no opinion, so the classifier's own rules
 * apply. By default hasUserMessage is true when userMessage returns a non-null value.
 */
package app.error.handling;

import kotlin.jvm.internal.Intrinsics;

public interface ErrorHook {
  String userMessage(Throwable throwable);

  default String developerMessage(Throwable throwable) {
    return DefaultImpls.developerMessage(this, throwable);
  }

  /**
   * Boolean rather than boolean, so that null can mean no opinion.
   */
  default Boolean isIgnorable(Throwable throwable) {
    return DefaultImpls.isIgnorable(this, throwable);
  }

  default boolean hasUserMessage(Throwable throwable) {
    return DefaultImpls.hasUserMessage(this, throwable);
  }

  final class DefaultImpls {
    public static String developerMessage(final ErrorHook hook, final Throwable throwable) {

      Intrinsics.checkNotNullParameter(throwable, "throwable");
      return null;
    }

    public static Boolean isIgnorable(final ErrorHook hook, final Throwable throwable) {

      Intrinsics.checkNotNullParameter(throwable, "throwable");
      return null;
    }

    public static boolean hasUserMessage(final ErrorHook hook, final Throwable throwable) {

      Intrinsics.checkNotNullParameter(throwable, "throwable");
      return hook.userMessage(throwable) != null;
    }
  }
}
