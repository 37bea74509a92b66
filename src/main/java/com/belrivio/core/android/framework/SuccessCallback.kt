/*
 * Adapts a Listener to a function type, so ConnectionManagerServiceConnection can pass it to
 * Task.onComplete and forward each finished task.
 */
package com.belrivio.core.android.framework

import app.coroutine.bridge.Listener
import app.coroutine.bridge.Task

internal class SuccessCallback(private val listener: Listener<Task<ConnectionManagerServiceConnection>>) : (Task<ConnectionManagerServiceConnection>) -> Unit {

    override fun invoke(task: Task<ConnectionManagerServiceConnection>) {
        listener.onEvent(task)
    }

}
