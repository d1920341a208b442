/*
 * Acknowledges a tool invocation by handing the session manager's project to the payload token.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.util.AcknowledgeTokenWithPayload
import com.intellij.openapi.project.Project

internal suspend fun CopilotAgentSessionManager.acknowledgeToolInvocation(
    payload: AcknowledgeTokenWithPayload<Project>
) {
    payload.acknowledge(project)
}
