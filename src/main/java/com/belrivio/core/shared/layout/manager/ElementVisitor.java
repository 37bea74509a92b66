/*
 * Visitor for layout managers: accepts filters, visit runs asynchronously as a Task.
 */
package com.belrivio.core.shared.layout.manager;

import app.coroutine.bridge.Task;

import kotlin.Unit;

public interface ElementVisitor {
    boolean accepts(LayoutManager element);

    Task<Unit> visit(LayoutManager element);
}
