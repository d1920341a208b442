/*
 * Keeps the Copilot entry in the IDE's Tools menu in step with the Copilot status. The Tools menu
 * group and both Copilot action groups are looked up once from the ActionManager when the listener
 * is created. Each status update then swaps one action group for the other in that menu.
 */
package com.github.cyvotia.status

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup

class ToolBarActionMenuListener : CopilotStatusListener {
  private val log: Logger = GitHubLogger(ToolBarActionMenuListener::class.java)
  private val actionManager: ActionManager = ActionManager.getInstance()
  private val loggedOutToolBarActions = actionManager.getAction(LOGGED_OUT_ACTION_ID)
  private val loggedInToolBarActions = actionManager.getAction(LOGGED_IN_ACTION_ID)
  /**
   * The cast throws ClassCastException during construction if the Tools menu action is not a
   * DefaultActionGroup.
   */
  private val toolsMenu: DefaultActionGroup = actionManager.getAction(TOOLS_MENU_ID) as DefaultActionGroup

  override fun onCopilotStatus(status: CopilotStatus, customMessage: String?) {
    try {
      // Only Ready shows the logged-in group. Every other status, including errors and in-progress
      // states, falls back to the logged-out group.
      if (status == CopilotStatus.Ready) {
        swapReplaceActionGroup(toolsMenu, replacedAction = loggedOutToolBarActions, newAction = loggedInToolBarActions)
      } else {
        swapReplaceActionGroup(toolsMenu, replacedAction = loggedInToolBarActions, newAction = loggedOutToolBarActions)
      }
    } catch (e: Exception) {
      // The exception itself is not passed to the logger, and the status callback still returns
      // normally.
      log.error("Failed to update tools menu item")
    }
  }

  /**
   * Both membership checks make this idempotent. After the call, newAction is present once and
   * replacedAction is gone, even if the same status arrives twice in a row.
   */
  private fun swapReplaceActionGroup(actionGroup: DefaultActionGroup, replacedAction: AnAction, newAction: AnAction) {
    if (actionGroup.containsAction(replacedAction)) {
      actionGroup.remove(replacedAction)
    }
    if (!actionGroup.containsAction(newAction)) {
      actionGroup.add(newAction)
    }
  }

  companion object {
    const val TOOLS_MENU_ID = "ToolsMenu"
    const val LOGGED_OUT_ACTION_ID = "copilot.toolsActionGroupLoggedOut"
    const val LOGGED_IN_ACTION_ID = "copilot.toolsActionGroupLoggedIn"
  }
}
