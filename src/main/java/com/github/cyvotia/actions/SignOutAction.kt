package com.github.cyvotia.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.GitHubService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Signs out; listed in the groups plugin.xml shows to signed-in users.
 */
class SignOutAction : AnAction(CopilotIcons.SignOut) {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        GitHubService.getInstance().logout()
    }
}
