/*
 * Names a chat participant and resolves its avatar label: an explicitly given icon is wrapped in a
 * new label on each access, otherwise the shared icon service supplies one by user name.
 */
package com.github.cyvotia.chat.user

import com.github.cyvotia.CopilotIcons
import javax.swing.Icon

class GitHubUser(val name: String = DEFAULT_NAME, private val _icon: Icon? = null) {
  val icon: GitHubUserIcon
    get() = _icon?.let {
      GitHubUserIcon(it)
    } ?: GitHubUserIconService.getUserIcon(name)

  companion object {
    const val DEFAULT_NAME = "GitHub User"
    val DEFAULT_ICON: Icon = CopilotIcons.CopilotUserBadge
    const val COPILOT_NAME = "GitHub Copilot"
  }
}
