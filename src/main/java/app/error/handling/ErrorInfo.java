/*
 * Lets an exception type describe itself to ErrorClassifier; a Throwable subclass already supplies
 * getMessage. The defaults give no user message and mark the error as not ignorable. The default
 * developer message is the message, or else the simple class name. hasUserMessage is true only
 * when userMessage is non-null.
 */
package app.error.handling;

import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public interface ErrorInfo {
  String getMessage();

  default String userMessage() {
    return DefaultImpls.userMessage(this);
  }

  default String developerMessage() {
    return DefaultImpls.developerMessage(this);
  }

  /**
   * ErrorClassifier checks its fixed type list before this method, so returning false cannot make
   * a listed type non-ignorable.
   */
  default boolean isIgnorable() {
    return DefaultImpls.isIgnorable(this);
  }

  default boolean hasUserMessage() {
    return DefaultImpls.hasUserMessage(this);
  }

  final class DefaultImpls {
    public static String userMessage(final ErrorInfo info) {

      return null;
    }

    public static boolean isIgnorable(final ErrorInfo info) {

      return false;
    }

    public static String developerMessage(final ErrorInfo info) {

      final String message = info.getMessage();

      if (message != null) {
        return message;
      } else {
        final KClass<? extends ErrorInfo> kClass = Reflection.getOrCreateKotlinClass(info.getClass());

        final String className = kClass.getSimpleName();
        return className != null ? className : "";
      }
    }

    public static boolean hasUserMessage(final ErrorInfo info) {

      return info.userMessage() != null;
    }
  }
}
