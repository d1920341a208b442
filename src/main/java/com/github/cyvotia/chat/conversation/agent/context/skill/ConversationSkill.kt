/*
 * Defines a pluggable source of conversation context: each skill has an id and, when resolved, may
 * produce a context response. The companion builds one shared registry from eight concrete skills,
 * which callers look up by id.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.github.cyvotia.chat.conversation.agent.context.skill.build.BuildLogsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.CurrentEditorSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.git.GitMetadataSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.labels.ProjectLabelsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.problems.ProblemsInActiveDocumentSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.runtime.RuntimeLogsSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.test.context.TestContextSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.test.failure.TestFailuresSkill

interface ConversationSkill {
  val id: String

  /**
   * Returns null when the skill has nothing to contribute, as BuildLogsSkill does when no console
   * text is found.
   */
  fun resolveSkill(): ConversationContextResponse?

  companion object {
    // SkillRegistry keys skills by id, so a later skill with a duplicate id would replace an
    // earlier one.
    val registry = ConversationSkillRegistry(
      ProjectLabelsSkill(),
      CurrentEditorSkill(),
      ProblemsInActiveDocumentSkill(),
      TestContextSkill(),
      TestFailuresSkill(),
      BuildLogsSkill(),
      RuntimeLogsSkill(),
      GitMetadataSkill(),
    )
  }
}
