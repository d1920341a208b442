/*
 * Collects the flow in the scope and runs the observer for each element. Cancelling the returned
 * Job stops the collection.
 */
package com.github.cyvotia.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal fun <T> Flow<T>.subscribe(scope: CoroutineScope, observer: suspend (T) -> Unit): Job {
    return onEach(observer).launchIn(scope)
}
