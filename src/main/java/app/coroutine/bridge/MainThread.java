/*
 * Singleton of Android thread helpers. It reports whether the caller is on the main looper's
 * thread and posts functions to that thread through one shared Handler. It also builds coroutine
 * scopes, either on the default dispatcher or on one single-thread dispatcher created on first
 * use.
 */
package app.coroutine.bridge;

import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.ThreadPoolDispatcherKt;

public final class MainThread {
  public static final MainThread INSTANCE = new MainThread();
  // The name Kotlin callers use.
  public static final MainThread instance = INSTANCE;
  /**
   * Built when the class is loaded, on the main looper, so every post lands on the main thread
   * whatever thread calls it.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private MainThread() {
  }

  /**
   * Each call returns a new scope with its own Job, so cancelling one of these scopes does not
   * cancel another.
   */
  public final CoroutineScope defaultScope() {
    return CoroutineScopeKt.CoroutineScope(Dispatchers.getDefault());
  }

  private static ExecutorCoroutineDispatcher singleThread;

  /**
   * synchronized makes concurrent first calls create the dispatcher only once; later calls reuse
   * it.
   */
  public final synchronized CoroutineScope singleThreadScope() {
    // Each call builds a new scope on the one single-thread context named singleThread.
    if (singleThread == null) singleThread = ThreadPoolDispatcherKt.newSingleThreadContext("singleThread");
    return CoroutineScopeKt.CoroutineScope(singleThread);
  }

  public final boolean isMainThread() {
    Looper mainLooper = Looper.getMainLooper();
    Intrinsics.checkNotNullExpressionValue(mainLooper, "Looper.getMainLooper()");
    Thread thread = mainLooper.getThread();
    Intrinsics.checkNotNullExpressionValue(thread, "Looper.getMainLooper().thread");
    long id = thread.getId();
    Thread currentThread = Thread.currentThread();
    Intrinsics.checkNotNullExpressionValue(currentThread, "Thread.currentThread()");
    // Compares thread ids; equal ids mean the current thread is the main looper's thread.
    return id == currentThread.getId();
  }

  public final void post(final Function0<? extends Object> action) {
    Intrinsics.checkNotNullParameter(action, "fn");
    // The function runs later on the main thread, not now, and its return value is discarded.
    mainHandler.post(new PostRunnable(action));
  }
}
