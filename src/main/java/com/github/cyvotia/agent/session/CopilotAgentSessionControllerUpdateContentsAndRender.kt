/*
 * A callback that renders a fixed content graph into the controller's last active response
 * component when invoked, and does nothing when there is none.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.util.Graph

class CopilotAgentSessionControllerUpdateContentsAndRender(
    private val controller: CopilotAgentSessionController,
    private val contents: Graph<MessageContent>,
) : () -> Unit {
    override operator fun invoke() {
        controller.lastActiveResponseComponent?.renderContents(contents)
    }
}
