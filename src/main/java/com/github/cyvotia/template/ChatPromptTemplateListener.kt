/*
 * Creates an application-level message bus topic for chat prompt templates. As a
 * PromptTemplateListener, the companion object forwards each template map it receives to every
 * subscriber of that topic, synchronously through syncPublisher.
 */
package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.platform.utils.events.AppLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

fun interface ChatPromptTemplateListener {
  fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>)

  companion object : AppLevelTopicRegistrar<ChatPromptTemplateListener>(
    "copilot.chat.prompt.templates",
    ChatPromptTemplateListener::class.java,
  ), PromptTemplateListener {
    override fun onPromptTemplates(promptTemplates: Map<String, ConversationPromptTemplate>) =
      ApplicationManager.getApplication().messageBus.syncPublisher<ChatPromptTemplateListener>(topic)
        .onPromptTemplates(promptTemplates)
  }
}
