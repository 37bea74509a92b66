/*
 * Java-callable entry to kotlinx runBlocking: it checks both arguments for null, then blocks the
 * calling thread until the block finishes and returns the block's result.
 */
package app.coroutine.bridge;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;

public final class CoroutineRunner {
  public static Object runBlocking$default(CoroutineContext context, Function2 block, int i, Object obj) throws InterruptedException {

    // Mask bit 1 set means no context was given, so the empty context is used.
    if ((i & 1) != 0) {
      context = EmptyCoroutineContext.INSTANCE;
    }
    return runBlocking(context, block);
  }

  public static final <T> T runBlocking(final CoroutineContext context, final Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> block) throws InterruptedException {

    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(block, "block");
    return BuildersKt.runBlocking(context, block);
  }
}
