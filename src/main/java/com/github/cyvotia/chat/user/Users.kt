/*
 * Supplies the assistant's participant with a fixed badge, building a new instance on each access.
 */
package com.github.cyvotia.chat.user

import com.github.cyvotia.CopilotIcons

object Users {
  val copilotUser get() = GitHubUser(GitHubUser.COPILOT_NAME, CopilotIcons.CopilotUserBadge)
}
