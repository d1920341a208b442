/*
 * Message bus contract for the chat input: onSend carries the entered text with its action
 * context, and onStop carries only the context.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.messageBus.Topic
import com.intellij.openapi.actionSystem.DataContext

interface InputSendStopListener {
    fun onSend(text: String, dataContext: DataContext)
    fun onStop(dataContext: DataContext)

    companion object {
        val TOPIC: Topic<InputSendStopListener> = Topic(InputSendStopListener::class.java)
    }
}
