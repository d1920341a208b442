/*
 * Looks up conversation skills by id and lists every registered id.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill

interface ConversationSkillRegistry {
  fun getSkill(skillId: String): ConversationSkill?

  val skillIds: List<String>
}
