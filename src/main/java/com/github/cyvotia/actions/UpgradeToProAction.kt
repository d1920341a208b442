/*
 * Adds an upgrade action that is shown only to free-plan users running low on an allowance. It
 * decides using only the cached quota, with no new fetch. Clicking it opens the upgrade page in
 * the browser.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.services.CopilotQuotaService
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

class UpgradeToProAction : AnAction(
    CopilotBundle.get("action.copilot.upgradeToPro.title"),
    CopilotBundle.get("action.copilot.upgradeToPro.description"),
    CopilotIcons.Upgrade
) {

    override fun getActionUpdateThread(): ActionUpdateThread {
        // update runs on a background thread, where reading the service's cached quota is
        // acceptable.
        return ActionUpdateThread.BGT
    }

    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = shouldShowUpgradeOption()
    }

    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse("https://aka.ms/github-copilot-upgrade-plan")
    }

    private fun shouldShowUpgradeOption(): Boolean {
        val quotaService = CopilotQuotaService.getInstance()
        // With no cached quota yet, the action stays hidden.
        val quotaResponse = quotaService.getCachedQuotaInfo() ?: return false

        if (quotaResponse.copilotPlan != "free") {
            return false
        }

        // Unlike the dialog, this compares the raw remaining values without truncating them, so
        // 25.5 remaining counts as above the threshold here.
        if (quotaResponse.chat.percentRemaining > 25 && quotaResponse.completions.percentRemaining > 25) {
            return false
        }

        return true
    }
}
