package com.github.cyvotia.agent.session

/**
 * Show the recent session history popup.
 */
internal suspend fun CopilotAgentSessionManager.showRecentSessionHistory(
    popup: CopilotAgentSessionHistoryPopup
) {
    // Unchecked cast that throws ClassCastException for any other controller implementation.
    val sessionController = currentSessionController as CopilotAgentSessionController
    popup.show(sessionController.component)
}
