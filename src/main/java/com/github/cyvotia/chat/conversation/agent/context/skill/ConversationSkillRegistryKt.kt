package com.github.cyvotia.chat.conversation.agent.context.skill

/**
 * Creates a [ConversationSkillRegistry] containing the provided [skills].
 */
fun ConversationSkillRegistry(vararg skills: ConversationSkill): ConversationSkillRegistry =
  SkillRegistry(skills.toList())
