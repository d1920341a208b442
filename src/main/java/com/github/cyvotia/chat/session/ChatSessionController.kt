/*
 * Binds one ChatSession to its UI components and to the SessionManager that tracks locking. On
 * construction it points the session back at itself and then builds the component tree around a
 * ChatSessionComponent, which also receives the remote agent and model services. Input changes go
 * to the persistence service before being stored on the session. Lock queries and changes are
 * passed straight to the manager. reset clears the draft, the attached file references and the
 * non-welcome message components.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.MessageComponent
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.component.ChatSessionComponent
import com.github.cyvotia.chat.session.component.ChatSessionTransitionalComponent
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.vfs.VirtualFile

class ChatSessionController(override val chatSessionManager: SessionManager, val persistenceService: ChatSessionPersistenceService, override val session: ChatSession, private val remoteAgentService: RemoteAgentService, private val copilotModelService: CopilotModelService, private val log: Logger = GitHubLogger(ChatSessionController::class.java)) :
    SessionController() {
    val currentReferences: MutableSet<VirtualFile> = mutableSetOf()

    /**
     * Properties and init blocks run in declaration order, so the session already points to this
     * controller when ChatSessionComponent receives it below.
     */
    init {
        this.session.controller = this
    }

    val component = ChatSessionTransitionalComponent(ChatSessionComponent(this, remoteAgentService, copilotModelService))

    override val sessionInput: String? get() {
        return session.input
    }

    /**
     * Nothing is written when the value is unchanged, including null to null. The store is updated
     * first, then the in-memory session.
     */
    override fun updateInput(input: String?) {
        if (this.session.input != input) {
            persistenceService.updateInput(session.id, input)
            this.session.input = input
        }
    }

    override fun unlockSession() {
        this.chatSessionManager.unlockSession(this.session)
    }

    override fun lockSession() {
        this.chatSessionManager.lockSession(this.session)
    }

    override fun isUnlocked(chatSession: ChatSession): Boolean {
        return this.chatSessionManager.isUnlocked(chatSession)
    }


    fun reset() {
        // Assigns session.input directly with an empty string rather than going through
        // updateInput, so the persistence service is not called here.
        session.input = ""
        component.chatSessionComponent.chatInputPanel.textInputArea.text = ""
        currentReferences.removeAll { true }
        component.chatSessionComponent.chatInputPanel.removeAllReferences()

        // Remove all but the welcome message
        val messagePanel = component.chatSessionComponent.messagePanel
        val components = messagePanel.components
        // Only MessageComponent children are considered, so any other kind of child stays in the
        // panel.
        val asComponents = components.filterIsInstance<MessageComponent>()
        val filteredComponents = asComponents.filter { it.chatMessage.type != ChatMessageType.WELCOME }

        // Removal runs over the separately filtered list, not over the panel's children while they
        // are being read.
        filteredComponents.forEach { messagePanel.remove(it) }
    }

}
