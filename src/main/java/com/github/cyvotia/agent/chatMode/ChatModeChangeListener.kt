/*
 * Callback contract for chat mode changes, published on an IntelliJ message bus topic.
 */
package com.github.cyvotia.agent.chatMode

import com.intellij.util.messages.Topic

interface ChatModeChangeListener {
    fun onChatModeChanged(event: ChatModeChangeEvent)

    companion object {
        val TOPIC = Topic.create("copilot.agent.chat.mode.change", ChatModeChangeListener::class.java)
    }
}
