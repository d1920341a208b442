package com.github.cyvotia.actions

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.GitHubService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Starts the interactive sign-in; listed in the groups plugin.xml shows to signed-out users.
 */
class SignInAction : AnAction(CopilotIcons.SignIn) {
    override fun getActionUpdateThread() = ActionUpdateThread.EDT

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabled = e.project != null
    }

    override fun actionPerformed(e: AnActionEvent) {
        GitHubService.getInstance().loginInteractive(e.project ?: return)
    }
}
