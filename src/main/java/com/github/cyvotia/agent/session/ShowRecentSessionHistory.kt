package com.github.cyvotia.agent.session

/**
 * Show the recent session history popup.
 */
internal suspend fun CopilotAgentSessionManager.showRecentSessionHistory(
    popup: CopilotAgentSessionHistoryPopup
) {
    popup.show(currentSessionController.component)
}
