/*
 * Source of the active document and its problems; null when none.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

interface ProblemsService {
    fun getActiveDocument(): ActiveDocument?
}
