/*
 * Sends a chat query to the agent from options built by a builder lambda. A query without input is
 * dropped. Otherwise a coroutine lines up the chat mode, resolves and activates a session, and
 * reports the session id. It then derives a data context and, on the EDT, shows the chat window
 * and sends the message. A nested handler passes errors, completion and cancellation back to the
 * caller's callback.
 */
package com.github.cyvotia.api

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.conversation.AbstractCopilotAgentConversationProgressHandler
import com.github.cyvotia.agent.message.WelcomeMessageSetting
import com.github.cyvotia.agent.session.CopilotAgentSession
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.ChatModeChangeListener
import com.github.cyvotia.chat.input.CurrentChatModeHolder
import com.github.cyvotia.chat.input.DefaultChatModeChangeEvent
import com.github.cyvotia.chat.window.ShowChatToolWindowsListener
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The work is launched in coroutineScope, so query returns before any mode switch, session change
 * or send happens.
 */
internal class CopilotChatServiceImpl(val project: Project, private val coroutineScope: CoroutineScope) :
  CopilotChatService {

  private val agentSessionManager = project.service<CopilotAgentSessionManager>()

  override fun query(dataContext: DataContext, options: QueryOptionBuilder.() -> Unit) {
    val queryOption = QueryOptionBuilder().apply(options).build()
    val chatMode = queryOption.chatMode
    // Returning here launches nothing, so no mode change or session happens and no callback is
    // invoked.
    val queryMessage = queryOption.input ?: return

    coroutineScope.launch {
      val currentChatMode = project.service<CurrentChatModeHolder>().mode
      // Example: the query asks for Agent while the holder reports Ask, so
      // DefaultChatModeChangeEvent(Agent, Ask) is published synchronously. If any listener marks
      // it discarded, the query stops before a session is touched.
      if (currentChatMode != chatMode) {
        val event = DefaultChatModeChangeEvent(chatMode, currentChatMode)
        project.messageBus.syncPublisher(ChatModeChangeListener.TOPIC).onChatModeChanged(event)
        if (event.discarded) return@launch
      }

      // Switch the agent to the chat mode whose id matches the requested mode
      val chatModeService = project.service<ChatModeService>()
      // Only Ask and Agent map to an id. Other modes, or an id missing from chatModes, give null
      // and leave the agent's mode unchanged.
      val targetChatMode = when (chatMode) {
        com.github.cyvotia.chat.input.ChatMode.Ask -> "Ask"
        com.github.cyvotia.chat.input.ChatMode.Agent -> "Agent"
        else -> null
      }?.let { id ->
        chatModeService.chatModes.value.find { it.id == id }
      }

      if (targetChatMode != null) {
        chatModeService.switchToMode(targetChatMode)
      }

      // The session is resolved and activated before the receiver is called, so the receiver gets
      // the same id the message is later sent to.
      val sessionId = getOrCreateSession(queryOption)
      agentSessionManager.activateSession(sessionId)

      queryOption.sessionIdReceiver?.invoke(sessionId)

      // The child context keeps the caller's data and adds the requested mode, the current model
      // and the query's context files for this message.
      val newContext = SimpleDataContext.builder().run {
        setParent(dataContext)
        add(CopilotAgentDataKeys.CHAT_MODE, chatMode)
        add(CopilotAgentDataKeys.MODEL_ID, agentSessionManager.currentModel())
        add(CopilotAgentDataKeys.CONTEXT_FILES, queryOption.contextFiles)
        build()
      }

      // The window is shown and the message is sent on the EDT, in that order.
      withContext(Dispatchers.EDT) {
        project.messageBus.syncPublisher(ShowChatToolWindowsListener.TOPIC).showChatToolWindow()

        agentSessionManager.sendMessage(
          sessionId,
          queryMessage,
          newContext,
          ProgressHandler(queryOption.callback)
        )
      }
    }
  }

  private suspend fun getOrCreateSession(queryOption: QueryOption): String {
    // Only the NewSession branch applies this, turning Show into the default welcome message and
    // Hide into none.
    fun (CopilotAgentSession).configWelcomeMessage() {
      welcomeMessageSetting = when (queryOption.welcomeMessageOption) {
        WelcomeMessageOption.Show -> WelcomeMessageSetting.Default
        WelcomeMessageOption.Hide -> WelcomeMessageSetting.None
      }
    }

    return when (val option = queryOption.sessionIdOption) {
      SessionIdOption.NewSession -> {
        agentSessionManager.createSession { configWelcomeMessage() }.id
      }

      SessionIdOption.CurrentSession -> {
        // With no last active session, a fresh one is created without the welcome-message option
        // applied.
        agentSessionManager.getLastActiveSession()?.id ?: run {
          agentSessionManager.createSession().id
        }
      }

      is SessionIdOption.ExistingSession -> {
        // The given id is returned without checking that such a session exists.
        option.sessionId
      }
    }
  }

  /**
   * Passes only error, completion and cancellation to the QueryCallback. Progress, begin,
   * unauthorized, conversation-id and model events are ignored.
   */
  private class ProgressHandler(private val callback: QueryCallback) : AbstractCopilotAgentConversationProgressHandler() {
    override fun onError(error: ConversationError) {
      callback.onError(
        error.message,
        error.code?.toInt(),
        error.reason,
        error.modelName,
        error.modelProviderName,
      )
    }

    override fun onProgress(progress: ConversationProgressValue) {
    }

    override fun onComplete(complete: ConversationProgressValue) {
      callback.onComplete()
    }

    override fun onBegin() {
    }

    override fun onCancel() {
      callback.onCancel()
    }

    override fun onUnauthorized(unauthorized: Unauthorized) {
    }

    override fun onSyncConversationId(conversationId: String) {
    }

    override fun onSyncModelInformation(
      modelName: String?,
      modelProviderName: String?,
      modelBillingMultiplier: String?,
    ) {
    }

  }
}
