package com.github.cyvotia.agent.session

/**
 * Invalidate all session controllers.
 */
internal suspend fun CopilotAgentSessionManager.invalidateAllSessionControllersOnce() {
    // Thin wrapper that leaves all the work to the manager's invalidateAllSessionControllers.
    invalidateAllSessionControllers()
}
