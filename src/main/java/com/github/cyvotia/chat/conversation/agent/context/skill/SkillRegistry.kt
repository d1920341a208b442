/*
 * Indexes skills by id in an insertion-ordered map, so lookups are direct and a later duplicate id
 * replaces the earlier skill.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill

internal class SkillRegistry(
  skills: List<ConversationSkill>
): ConversationSkillRegistry {
  private val skills = skills.associateBy { it.id }

  override fun getSkill(skillId: String): ConversationSkill? {
    return skills[skillId]
  }

  override val skillIds: List<String>
    get() = skills.keys.toList()
}
