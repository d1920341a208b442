/*
 * Holds the state of one chat conversation: identity, owning project, user, timestamps, name,
 * draft input, input history, follow-ups and messages. Constructing an instance registers it with
 * CopilotPluginService, under the project when one is present. By default it also seeds the
 * message list with a welcome message. A session counts as initialized only once a non-blank
 * conversationId is assigned. A SessionController links itself through the controller field.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatFollowUps
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.utils.getNow
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import kotlinx.datetime.Instant
import java.util.Optional
import java.util.UUID

data class ChatSession(
    val project: Optional<Project>,

    val id: String = generateId(),
    var conversationId: String = "",

    // User and Times
    val user: GitHubUser = GitHubUser(),
    val createdAt: Instant = Instant.getNow(),
    var activeAt: Instant = createdAt,
    var modifiedAt: Instant = createdAt,

    // Names
    val name: ChatSessionName = defaultName(),

    val source: ChatSessionSource = ChatSessionSource.PANEL,

    var input: String? = null,

    val history: InputHistory = InputHistory(),

    var followUps: List<ChatFollowUp> = ChatFollowUps(),

    val addWelcomeMessage: Boolean = true,
) : Disposable.Default {

    // Starts out a blank list...
    val messages: MutableList<ChatMessage> = mutableListOf()

    /**
     * Null until a controller is built for this session; ChatSessionController assigns itself here
     * in its init block.
     */
    var controller: SessionController? = null

    init {
        // Without a project the session is registered application-wide
        if (project.isEmpty) {
            CopilotPluginService.register(this)
        } else {
            CopilotPluginService.register(project.get(), this)
        }
        // The messages list starts empty and this runs after registration, so the welcome message
        // becomes its first entry.
        if (addWelcomeMessage) {
            addWelcomeMessage()
        }
    }

    // Functionality
    fun isInitialized(): Boolean {
        // The default conversationId is empty, so a new session reports false until an id is
        // assigned.
        return conversationId.isNotBlank()
    }

    fun isNotInitialized(): Boolean {
        return !this.isInitialized()
    }

    private fun addWelcomeMessage() {
        messages.add(ChatMessage.welcomeMessage(user.name))
    }

    // Statics
    companion object {
        private fun defaultName(): ChatSessionName {
            return ChatSessionName(value = "New Conversation", source = ChatSessionNameSource.COPILOT)
        }

        /**
         * A random UUID string, so each session gets a distinct id unless the caller passes one
         * in.
         */
        private fun generateId(): String {
            return UUID.randomUUID().toString()
        }
    }
}
