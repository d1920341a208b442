/*
 * Deprecated callback for chat mode changes, delivered over an IntelliJ message bus topic.
 */
package com.github.cyvotia.chat.input

import com.intellij.util.messages.Topic

@Deprecated(
    message = "Use com.github.cyvotia.agent.chatMode.ChatModeChangeListener instead",
    replaceWith = ReplaceWith("com.github.cyvotia.agent.chatMode.ChatModeChangeListener")
)
fun interface ChatModeChangeListener {
    fun onChatModeChanged(event: ChatModeChangeEvent)
    companion object {
        // Publishers and subscribers reach each other through this one shared Topic instance.
        val TOPIC = Topic.create(
            "copilot.chat.mode.change",
            ChatModeChangeListener::class.java
        )
    }
}
