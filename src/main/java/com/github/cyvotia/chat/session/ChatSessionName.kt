/*
 * Holds a session's display name together with its origin, and changes both only through the
 * rename methods. A user rename always applies. A Copilot rename applies only while the name did
 * not come from the user.
 */
package com.github.cyvotia.chat.session

class ChatSessionName(value: String, source: ChatSessionNameSource) {
    var value: String
        private set
    var source: ChatSessionNameSource
        private set

    init {
        this.value = value
        this.source = source
    }

    fun renameByUser(newName: String): ChatSessionName {
        rename(newName, ChatSessionNameSource.USER)

        return this
    }

    fun renameByCopilot(newName: String): ChatSessionName {
        // For example, after renameByUser("Bugs"), renameByCopilot("Fix tests") leaves the value
        // as Bugs with source USER.
        if (this.source.isNotUser()) {
            rename(newName, ChatSessionNameSource.COPILOT)
        }
        return this
    }

    private fun rename(newName: String, source: ChatSessionNameSource) {
        this.value = newName
        this.source = source
    }
}
