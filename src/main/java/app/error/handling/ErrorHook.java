package app.error.handling;

import kotlin.jvm.internal.Intrinsics;

/**
 * A global override consulted before ErrorInfo. A null from userMessage, developerMessage or
 * isIgnorable defers to the next source.
 */
public interface ErrorHook {
  String userMessage(Throwable throwable);

  String developerMessage(Throwable throwable);

  Boolean isIgnorable(Throwable throwable);

  boolean hasUserMessage(Throwable throwable);

  final class DefaultImpls {
    public static String developerMessage(final ErrorHook hook, final Throwable throwable) {

      Intrinsics.checkNotNullParameter(throwable, "throwable");
      return null;
    }

    public static Boolean isIgnorable(final ErrorHook hook, final Throwable throwable) {

      Intrinsics.checkNotNullParameter(throwable, "throwable");
      return null;
    }

    /**
     * hasUserMessage cannot be null, so this default derives it from userMessage.
     */
    public static boolean hasUserMessage(final ErrorHook hook, final Throwable throwable) {

      Intrinsics.checkNotNullParameter(throwable, "throwable");
      return hook.userMessage(throwable) != null;
    }
  }
}
