/*
 * A single-method callback that reruns a message component and can be written as a lambda.
 */
package com.github.cyvotia.chat.message

fun interface RetryMessage {
    fun retry(messageComponent: MessageComponent)
}
