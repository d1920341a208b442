/*
 * Returns the pending-changes check of the current session controller as the result.
 */
package com.github.cyvotia.agent.session

internal suspend fun CopilotAgentSessionManager.shouldCreateSession(): Boolean {
    return currentSessionController.checkPendingChanges()
}
