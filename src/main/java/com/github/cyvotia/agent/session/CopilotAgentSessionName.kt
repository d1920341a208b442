/*
 * Holds a session's name together with its origin. A rename takes effect only when the current
 * origin allows the new one, and it reports whether anything actually changed.
 */
package com.github.cyvotia.agent.session

/**
 * Mutable session name state.
 */
class CopilotAgentSessionName(
    value: String,
    source: CopilotAgentSessionNameSource,
) {

    var value: String = value
        private set
    var source: CopilotAgentSessionNameSource = source
        private set

    /**
     * Rename this session.
     */
    fun rename(newName: String, source: CopilotAgentSessionNameSource): Boolean {
        return if (this.source.couldBeUpdatedTo(source)) {
            val oldName = this.value
            val oldSource = this.source
            this.value = newName
            this.source = source
            // Returns false when the update is allowed but nothing differs; for example, COPILOT
            // "A" renamed to COPILOT "A".
            return oldName != newName || oldSource != source
        } else {
            false
        }
    }

}
