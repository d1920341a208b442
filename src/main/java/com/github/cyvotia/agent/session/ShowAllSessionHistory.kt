/*
 * Builds the all-sessions pane in the caller's context, then switches to the EDT to show it.
 */
package com.github.cyvotia.agent.session

import com.intellij.openapi.application.EDT

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CopilotAgentSessionManager.showAllSessionHistory(view: CopilotAgentAllSessionsView) {
    val component = view.createPane()
    withContext(Dispatchers.EDT) {
        this@showAllSessionHistory.showContent(component)
    }
}
