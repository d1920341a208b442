package com.github.cyvotia.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.services.CopilotQuotaService
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Action that opens the page for managing paid premium requests in the browser.
 */
class ManagePaidPremiumRequestsAction : AnAction(
    CopilotBundle.get("action.copilot.managedPaidPremiumRequests.title"),
    CopilotBundle.get("action.copilot.managedPaidPremiumRequests.description"),
    CopilotIcons.Upgrade
) {
    /**
     * update reads the quota service, so it runs on a background thread rather than the EDT.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        // Only enabled if the user has at most 25% of their premium requests (quota) remaining.
        // When the option should not show, it is hidden as well as disabled.
        e.presentation.isEnabledAndVisible = shouldShowManageOption()
    }

    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse("https://aka.ms/github-copilot-manage-overage")
    }

    private fun shouldShowManageOption(): Boolean {
        val quotaService = CopilotQuotaService.getInstance()
        // Without cached quota info the option stays hidden.
        val quotaResponse = quotaService.getCachedQuotaInfo() ?: return false
        val plan = quotaResponse.copilotPlan

        // Don't show "manage paid premium requests" option for Free, Business and Enterprise plans
        if (plan == "free" || plan == "business" || plan == "enterprise") {
            return false
        }

        // Hide if overage is already permitted
        if (quotaResponse.premiumInteractions.overagePermitted) {
            return false
        }

        val percentRemaining = quotaResponse.premiumInteractions.percentRemaining
        // Exactly 25.0 percent still shows the option. Plans other than the three excluded above
        // reach this check.
        if (percentRemaining > 25.0) {
            return false
        }

        return true
    }
}
