package com.belrivio.core.shared.util;

import kotlin.Unit;

/**
 * Single run queue whose result type is Unit.
 */
public abstract class TypedCallback<V> extends SingleRunQueue<V, Unit> {
}
