/*
 * Contract for a startable component that exposes the skill registry it uses.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkillRegistry

interface ConversationContextListener {
    val skillRegistry: ConversationSkillRegistry
    fun start()
}
