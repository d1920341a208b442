/*
 * The outcome of a context lookup: either a finished JavaContext or a channel that delivers
 * updated contexts.
 */
package com.github.cyvotia.completion.context.provider.java

import kotlinx.coroutines.channels.Channel

sealed interface JavaContextResult {
    data class Success(val context: JavaContext) : JavaContextResult
    data class Updating(val updates: Channel<JavaContext>) : JavaContextResult
}
