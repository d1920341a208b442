package com.github.cyvotia.agent.session

/**
 * Custom agents change the toolbar and the chat modes, so every controller is rebuilt when the
 * feature flag flips.
 */
internal suspend fun handleCustomAgentEnabledChanged(sessionManager: CopilotAgentSessionManager) {
    sessionManager.invalidateAllSessionControllersOnce()
}
