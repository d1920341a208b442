/*
 * Message-bus topic and callback through which subscribers are asked to show the chat tool window.
 */
package com.github.cyvotia.chat.window

import com.intellij.util.messages.Topic

interface ShowChatToolWindowsListener {

    fun showChatToolWindow()

    companion object {
        val TOPIC: Topic<ShowChatToolWindowsListener> = Topic.create(
            "copilot.chat.showChatToolWindow",
            ShowChatToolWindowsListener::class.java,
        )
    }
}
