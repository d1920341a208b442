/*
 * Builds the popup controller for remote agents by handing every argument to AgentPopupController,
 * with the RemoteAgentInputProcessor object as the default processor and onSelected receiving the
 * chosen list item.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.PopupController
import javax.swing.text.JTextComponent

fun RemoteAgentPopupController(
    parentComponent: JTextComponent,
    remoteAgentService: RemoteAgentService,
    remoteAgentInputProcessor: RemoteAgentInputProcessor = RemoteAgentInputProcessor,
    onSelected: (RemoteAgentListItem) -> Unit,
): PopupController<RemoteAgentListItem> = AgentPopupController(
    parentComponent = parentComponent,
    remoteAgentService = remoteAgentService,
    remoteAgentInputProcessor = remoteAgentInputProcessor,
    onSelected = onSelected,
)
