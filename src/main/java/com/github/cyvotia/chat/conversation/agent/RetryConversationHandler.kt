package com.github.cyvotia.chat.conversation.agent

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.google.gson.JsonElement
import com.intellij.openapi.Disposable

/**
 * A handler for retrying conversations.
 * When the agent's auth status changes, this class invokes a pending callback.
 */
class RetryConversationHandler : Disposable {
    init {
        CopilotPluginService.register(this)
    }

    private var onReply: () -> Unit = {}

    /**
     * Starts listening for agent auth changes and invoke a remembered callback when triggered.
     */
    fun start() {
        val listener = object : JsonRpcNotificationListener {
            override fun handleMessage(notificationName: String, message: JsonElement): Boolean {
                // Returns true only for agentAuthNotification, after running the current callback;
                // any other notification is left unhandled.
                if (notificationName == "agentAuthNotification") {
                    onReply()
                    return true
                }

                return false
            }
        }

        CopilotAgentProcessService
            .getInstance()
            .addNotificationListener(this, listener)
    }

    /** Remembers a callback function. */
    fun rememberCallback(function: () -> Unit) {
        // Only one callback is kept, and a later call replaces the earlier one.
        onReply = function
    }

    override fun dispose() {
        // Resetting to a no-op means a notification arriving after dispose runs no stale callback.
        onReply = {}
    }
}
