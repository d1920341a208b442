/*
 * Builds the Swing list shown in the agent popup. Each RemoteAgent is wrapped in a
 * RemoteAgentListItem sized to the parent's width, drawn by RemoteAgentListCellRenderer, and a
 * mouse click hands the selected item to onClick.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.style.Style
import com.intellij.ui.components.JBList
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.event.MouseInputAdapter

class RemoteAgentList(
    remoteAgents: List<RemoteAgent>,
    onClick: (item: RemoteAgentListItem) -> Unit,
    parentComponent: JComponent
) : JBList<RemoteAgentListItem>() {
    init {
        border = Style.Borders.List.border
        cellRenderer = RemoteAgentListCellRenderer()

        addMouseListener(object : MouseInputAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // A click that leaves no selected value is ignored.
                val selectedItem = selectedValue ?: return
                onClick(selectedItem)
            }
        })

        // Reads the insets of the border set above, so that assignment must come first. A
        // 400-pixel parent with 4-pixel left and right insets gives 392.
        val maxWidth = parentComponent.width - border.getBorderInsets(this).run { left + right }
        model = createDefaultListModel(remoteAgents.toRemoteAgentListItems(maxWidth))
    }

    companion object {
        private fun List<RemoteAgent>.toRemoteAgentListItems(maxWidth: Int) =
            map { agent -> RemoteAgentListItem(agent, maxWidth) }
    }
}
