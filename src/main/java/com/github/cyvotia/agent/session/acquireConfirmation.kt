package com.github.cyvotia.agent.session

import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest

/**
 * Accept the tool invocation of the request through [ToolConfirmationManager]
 * for the controller's project.
 */
suspend fun acquireConfirmation(request: ToolConfirmationRequest, controller: CopilotAgentSessionController) {
    // Only the request's identifier and the controller's project are passed on; other request
    // fields play no part here.
    ToolConfirmationManager.getInstance().accept(
        request.identifier,
        controller.project,
    )
}
