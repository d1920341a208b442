/*
 * Declares an application-level message bus topic for terminal command events. The companion
 * registers the topic and, as a TerminalCommandPublisher, delivers each event to every subscribed
 * listener.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface TerminalCommandEventListener {

    companion object : AppLevelTopicRegistrar<TerminalCommandEventListener>(
        "copilot.terminal.command.event",
        TerminalCommandEventListener::class.java
    ), TerminalCommandPublisher {

        override fun publishTerminalCommandEvent(event: TerminalCommandEvent) {
            // A sync publisher, so listeners run on the caller's thread before publishing returns.
            val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(topic)
            publisher.onTerminalCommandEvent(event)
        }
    }

    fun onTerminalCommandEvent(event: TerminalCommandEvent)
}
