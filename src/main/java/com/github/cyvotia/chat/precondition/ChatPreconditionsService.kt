/*
 * Contract for refreshing chat preconditions and subscribing to their changes via callbacks.
 */
package com.github.cyvotia.chat.precondition

interface ChatPreconditionsService {
    fun refreshPreconditions(onComplete: suspend (ChatPreconditions) -> Unit = {})

    fun subscribeToPreconditions(subscriber: (ChatPreconditions) -> Unit): ChatPreconditionsSubscription
}
