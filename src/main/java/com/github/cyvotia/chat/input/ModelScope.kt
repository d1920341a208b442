/*
 * Lists the places a model can be used from; toString gives each a lowercase hyphenated label
 * rather than its constant name.
 */
package com.github.cyvotia.chat.input

enum class ModelScope {

    CHAT_PANEL,

    INLINE,

    COMPLETION,

    EDIT_PANEL,

    AGENT_PANEL;

    override fun toString(): String {
        return when (this) {
            COMPLETION -> "completion"
            CHAT_PANEL -> "chat-panel"
            INLINE -> "inline"
            EDIT_PANEL -> "edit-panel"
            AGENT_PANEL -> "agent-panel"
        }
    }
}
