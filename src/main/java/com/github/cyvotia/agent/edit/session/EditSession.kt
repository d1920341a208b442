package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.utils.getNow
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import java.util.UUID
import kotlinx.datetime.Instant

/**
 * Only constructor properties take part in equals, hashCode and copy, so two sessions with the
 * same constructor values compare equal whatever their messages or controller hold; activeAt and
 * modifiedAt both default to the single createdAt instant.
 */
data class EditSession(
    val project: Project,
    val id: String = generateId(),
    var conversationId: String = "",
    val user: GitHubUser = GitHubUser(),
    val createdAt: Instant = Instant.getNow(),
    var activeAt: Instant = createdAt,
    var modifiedAt: Instant = createdAt,
    val name: EditSessionName = defaultName(),
    var input: String? = null,
    val history: InputHistory = InputHistory(),
    val addWelcomeMessage: Boolean = true,
    val workingSet: MutableSet<WorkingSetItem> = mutableSetOf(),
) : Disposable.Default {

    /**
     * Not a constructor property, so copy() starts with a fresh list.
     */
    val messages = mutableListOf<EditMessage>()
    var controller: SessionController? = null

    /**
     * Runs for every construction, copy() included, so each copy registers again and gets its own
     * welcome message when the flag is set.
     */
    init {
        CopilotPluginService.register(project, this)
        if (this.addWelcomeMessage) {
            addWelcomeMessage()
        }
    }

    /**
     * The default empty conversationId, or one of only whitespace, leaves the session
     * uninitialized.
     */
    val isInitialized: Boolean
        get() = conversationId.isNotBlank()

    val isNotInitialized: Boolean
        get() = !isInitialized


    private fun addWelcomeMessage() {
        messages += EditMessage.welcomeMessage(user.name)
    }

    companion object {
        private fun defaultName() = EditSessionName("New Chat Session", EditSessionNameSource.COPILOT)
        /**
         * A random UUID gives each session its own id unless one is passed in.
         */
        private fun generateId() = UUID.randomUUID().toString()
    }
}
