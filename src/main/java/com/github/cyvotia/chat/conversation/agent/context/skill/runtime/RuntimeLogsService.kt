/*
 * Supplies the raw run output text, or null when there is none.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

interface RuntimeLogsService {
    fun getOutput(): String?
}
