/*
 * Session controller for inline chat: it builds a session tagged INLINE for the editor's project,
 * has no session manager and reports empty input text. Locking uses one AtomicBoolean, so
 * isUnlocked ignores which session is passed. Locking shows the stop button; unlocking clears the
 * flag and shows the send button again.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.inline.InlineChatInputPanel
import java.util.Optional
import java.util.concurrent.atomic.AtomicBoolean

class EphemeralChatSessionController(private val inlineChatInputPanel: InlineChatInputPanel) :
    SessionController() {
    override val session: ChatSession = ChatSession(
        project = Optional.ofNullable(inlineChatInputPanel.editor.project),
        source = ChatSessionSource.INLINE
    )
    override val chatSessionManager: SessionManager? = null

    override val sessionInput: String
        get() = ""

    private var locked = AtomicBoolean(false)

    override fun isUnlocked(chatSession: ChatSession): Boolean = !locked.get()

    override fun unlockSession() {
        locked.set(false)
        inlineChatInputPanel.buttonPanel.showSendButton {
            inlineChatInputPanel.inputComponent.text.isNotEmpty()
        }
    }

    override fun lockSession() {
        locked.set(true)
        inlineChatInputPanel.buttonPanel.showStopButton()
    }
}
