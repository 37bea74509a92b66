/*
 * Answers four questions about a throwable: its developer message, its user message, whether it
 * can be ignored and whether it has a user message. Each query first asks the optional ErrorHook
 * stored by setHook, and a non-null answer from the hook wins. Otherwise a throwable that
 * implements ErrorInfo answers for itself. Last come fallbacks built from the throwable's message
 * and simple class name. The hook is one static field shared by every query.
 */
package app.error.handling;

import app.coroutine.bridge.TimeoutException;
import ble.exception.gatt.BluetoothNotInitializedException;
import ble.exception.gatt.GattDisconnectException;
import ble.exception.gatt.MissingPermissionsException;

import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KClass;

public final class ErrorClassifier {
  public static final ErrorClassifier INSTANCE = new ErrorClassifier();
  // Exception types matched by subtype, so kotlinx's own cancellation subclasses count too.
  private static final Set<KClass<? extends Throwable>> ignorableTypes = SetsKt.setOf(Reflection.getOrCreateKotlinClass(GattDisconnectException.class), Reflection.getOrCreateKotlinClass(BluetoothNotInitializedException.class), Reflection.getOrCreateKotlinClass(MissingPermissionsException.class), Reflection.getOrCreateKotlinClass(CancellationException.class), Reflection.getOrCreateKotlinClass(TimeoutException.class));
  /**
   * Null until setHook is called; setHook(null) restores the built-in rules.
   */
  private static ErrorHook hook;

  private ErrorClassifier() {
  }

  public static final String developerMessage(final Throwable throwable) {
    Intrinsics.checkNotNullParameter(throwable, "throwable");
    ErrorHook errorHook = hook;
    String str = errorHook != null ? errorHook.developerMessage(throwable) : null;
    if (str != null) {
      return str;
    }
    // An ErrorInfo's answer is returned as is, without the class-name prefix used below.
    final ErrorInfo errorInfo = throwable instanceof ErrorInfo ? (ErrorInfo) throwable : null;
    if (errorInfo != null) {
      return errorInfo.developerMessage();
    }
    final String message = throwable.getMessage();
    if (message != null) {
      // For example, RuntimeException("boom") gives "RuntimeException boom".
      final String className = Reflection.getOrCreateKotlinClass(throwable.getClass()).getSimpleName();
      // Any non-null message returns here as class name, a space and the message.
      return className + " " + message;
    }
    // No message: fall back to the simple class name, or to an empty string when the class has
    // none, as with an anonymous class.
    final KClass<? extends Throwable> kClass = Reflection.getOrCreateKotlinClass(throwable.getClass());
    final String className2 = kClass.getSimpleName();
    return className2 != null ? className2 : "";
  }

  public static final boolean isIgnorable(final Throwable throwable) {
    Intrinsics.checkNotNullParameter(throwable, "throwable");
    ErrorHook errorHook = hook;
    // The hook returns a nullable Boolean: null means no opinion, while Boolean.FALSE overrides
    // even the type list below.
    Boolean bool = errorHook != null ? errorHook.isIgnorable(throwable) : null;
    if (bool != null) {
      return bool.booleanValue();
    }
    // The listed types come before ErrorInfo, so GattDisconnectException (an ErrorInfo) stays
    // ignorable.
    for (KClass<? extends Throwable> type : ignorableTypes) {
      if (type.isInstance(throwable)) {
        return true;
      }
    }
    final ErrorInfo errorInfo = throwable instanceof ErrorInfo ? (ErrorInfo) throwable : null;
    if (errorInfo != null) {
      return errorInfo.isIgnorable();
    }
    return false;
  }

  public static final boolean hasUserMessage(final Throwable throwable) {
    Intrinsics.checkNotNullParameter(throwable, "throwable");
    ErrorHook errorHook = hook;
    // Unlike the other queries, an installed hook always decides here because its answer is a
    // plain boolean; the ErrorHook default derives it from the hook's userMessage.
    if (errorHook != null) {
      return errorHook.hasUserMessage(throwable);
    }

    final ErrorInfo errorInfo = throwable instanceof ErrorInfo ? (ErrorInfo) throwable : null;

    if (errorInfo != null) {
      return errorInfo.hasUserMessage();
    }

    return false;
  }

  public static final String userMessage(final Throwable throwable) {

    Intrinsics.checkNotNullParameter(throwable, "throwable");
    final ErrorHook errorHook = hook;
    final String str = errorHook != null ? errorHook.userMessage(throwable) : null;

    if (str != null) {
      return str;
    }
    final ErrorInfo errorInfo = throwable instanceof ErrorInfo ? (ErrorInfo) throwable : null;

    final String str2 = errorInfo != null ? errorInfo.userMessage() : null;

    if (str2 != null) {
      return str2;
    }
    final String message = throwable.getMessage();

    // An empty message counts as missing; for example, a bare IllegalStateException() yields
    // "Unknown exception IllegalStateException".
    if (message != null && message.length() > 0) {
      return message;
    } else {
      return "Unknown exception " + Reflection.getOrCreateKotlinClass(throwable.getClass()).getSimpleName();
    }
  }

  /**
   * setHook is called on INSTANCE while the queries are static, but both use the same static
   * field.
   */
  public final void setHook(final ErrorHook errorHook) {

    hook = errorHook;
  }
}
