/*
 * Gives the editor file that is currently open, or null when there is none.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

interface EditorService {
    fun getCurrentFile(): EditorFile?
}
