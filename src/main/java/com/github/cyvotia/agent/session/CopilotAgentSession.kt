/*
 * Holds one agent chat session: its identity, timestamps, conversation link, pending input,
 * working set and message list. The welcome message is kept at the front of the message list. It
 * is rebuilt from the welcome setting at construction and whenever that setting changes to an
 * unequal value. The session counts as initialized once a non-blank conversation id is set. A
 * duplicate shares the user and input history but gets its own name, working-set items and message
 * list.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.WelcomeMessageSetting
import com.github.cyvotia.agent.util.Graph
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.utils.getNow
import com.intellij.openapi.vfs.VirtualFile
import java.util.UUID
import kotlinx.datetime.Instant

class CopilotAgentSession(
    override val id: String = generateId(),
    var conversationId: String = "",
    val user: GitHubUser = GitHubUser(),
    override val createdAt: Instant = Instant.getNow(),
    override var activeAt: Instant = createdAt,
    override var modifiedAt: Instant = createdAt,
    override val name: CopilotAgentSessionName = defaultName(),
    override val source: CopilotAgentSessionSource = CopilotAgentSessionSource.PANEL,
    var input: String? = null,
    val history: InputHistory<List<VirtualFile>> = InputHistory(),
    val workingSet: MutableList<WorkingSetItem> = ArrayList(),
    welcomeMessageSetting: WelcomeMessageSetting = WelcomeMessageSetting.Default
) : Session {
    /**
     * When a welcome message is present, it sits at index 0.
     */
    val messages = ArrayList<CopilotAgentMessage>()
    var welcomeMessageSetting = welcomeMessageSetting
        set(value) {
            // An equal setting returns early, so the welcome message is not rebuilt or moved.
            if (field == value) {
                return
            }

            field = value
            initializeWelcomeMessage(value)
        }

    /**
     * This init block comes after the messages declaration, so the list already exists when the
     * welcome message is inserted.
     */
    init {
        initializeWelcomeMessage(welcomeMessageSetting)
    }

    /**
     * The default empty id, or one of only spaces, leaves the session uninitialized.
     */
    val isInitialized: Boolean
        get() = conversationId.isNotBlank()

    val isNotInitialized: Boolean
        get() = !isInitialized

    private fun initializeWelcomeMessage(setting: WelcomeMessageSetting) {
        when (setting) {
            is WelcomeMessageSetting.Default -> setWelcomeMessage(defaultWelcomeMessage(user))
            is WelcomeMessageSetting.Custom -> setWelcomeMessage(CopilotAgentMessage.welcomeMessage(setting.contents))
            is WelcomeMessageSetting.None -> setWelcomeMessage(null)
        }
    }

    private fun setWelcomeMessage(message: CopilotAgentMessage?) {
        // Only the first WELCOME message is looked at. If it equals the new one (including both
        // null), nothing changes. Otherwise it is removed and the new message, if any, is inserted
        // at index 0, so a null setting just removes it.
        val welcomeMessage = messages.find { it.type == CopilotAgentMessageType.WELCOME }
        if (welcomeMessage == message) {
            return
        } else if (welcomeMessage != null) {
            messages.remove(welcomeMessage)
        }

        message?.let { messages.add(0, it) }
    }

    fun customizeWelcomeMessage(contentsSupplier: (username: String) -> Graph<MessageContent>) {
        // The supplier receives the user's name, and the result goes through the setter, so the
        // welcome message is replaced only if the new setting differs.
        welcomeMessageSetting = WelcomeMessageSetting.Custom(contentsSupplier(user.name))
    }

    // A session is clean while it keeps the default name, has no pending input and holds no user queries.
    fun isClean(): Boolean {
        // The name must still be the bundle text given by defaultName with source COPILOT, so a
        // renamed session is not clean.
        return this.name.source == CopilotAgentSessionNameSource.COPILOT
                && this.name.value == CopilotBundle.get("copilot.agent.session.action.new.conversation")
                && this.input.isNullOrBlank()
                && this.messages.none { it.type == CopilotAgentMessageType.QUERY }
    }

    companion object {
        private fun defaultName(): CopilotAgentSessionName {
            return CopilotAgentSessionName(
                CopilotBundle.get("copilot.agent.session.action.new.conversation"),
                CopilotAgentSessionNameSource.COPILOT
            )
        }

        private fun generateId(): String {
            return UUID.randomUUID().toString()
        }

        private fun defaultWelcomeMessage(user: GitHubUser): CopilotAgentMessage {
            return CopilotAgentMessage.welcomeMessage(user)
        }
    }

    override fun duplicate(): Session {
        // Working-set items are rebuilt one by one, while history is passed as the same instance.
        val duplicate = CopilotAgentSession(
            id = this.id,
            conversationId = this.conversationId,
            user = this.user,
            createdAt = this.createdAt,
            activeAt = this.activeAt,
            modifiedAt = this.modifiedAt,
            name = CopilotAgentSessionName(this.name.value, this.name.source),
            source = this.source,
            input = this.input,
            history = this.history,
            workingSet = this.workingSet.map { WorkingSetItem(it.file, it.originalContent, it.state) }.toMutableList(),
            welcomeMessageSetting = this.welcomeMessageSetting
        )
        // The constructor's init already inserted a welcome message. Clearing first keeps it from
        // appearing twice once the source's messages, welcome included, are copied in order.
        duplicate.messages.clear()
        duplicate.messages.addAll(this.messages)
        return duplicate
    }
}
