/*
 * Supplies the current build console text, or null when unavailable.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.build

interface BuildLogsService {
  val output: String?
}
