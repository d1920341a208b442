/*
 * Renders one agent round as a markdown reply pane on top with a column of tool-call rows below
 * it. The constructor and update share the same steps. Each feeds the reply text to the markdown
 * pane and hides the pane when the text is empty. Each then rebuilds every tool-call row from
 * scratch, so update replaces the round's whole visible state instead of appending to it.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentToolCall
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project

import java.awt.BorderLayout

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JPanel

class AgentRoundPanel(private val project: Project, reply: String, toolCalls: List<AgentToolCall> = emptyList()) :
    JPanel() {
    /**
     * The pane is hidden from the start when the reply is empty, so a round that has only tool
     * calls shows no blank markdown area.
     */
    private val replyPanel =
        MarkdownPane(project, reply, emptyList()).apply {
            isVisible = reply.isNotEmpty()
            border = BorderFactory.createEmptyBorder(0, 12, 8, 12)
        }
    /**
     * This is a transparent column that renderToolCalls empties and refills. The Y_AXIS box layout
     * stacks one component per tool call, in list order.
     */
    private val toolCallsPanel =
        JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }

    init {
        layout = BorderLayout()
        isOpaque = false
        border = Style.Borders.agentRoundPanelBorder
        add(replyPanel, BorderLayout.NORTH)
        add(toolCallsPanel, BorderLayout.CENTER)
        // This runs after both children are added, so the first set of rows lands in a column that
        // is already attached.
        renderToolCalls(toolCalls)
    }

    fun update(
        reply: String,
        toolCalls: List<AgentToolCall>,
    ) {
        // Visibility is recomputed on each update, so a reply that arrives later, or becomes
        // empty, shows or hides the pane to match.
        replyPanel.update(reply, emptyList())
        replyPanel.isVisible = reply.isNotEmpty()
        renderToolCalls(toolCalls)
    }

    private fun renderToolCalls(toolCalls: List<AgentToolCall>) {
        // Clearing first means that two calls with the same list give the same rows, not
        // duplicates, and an empty list leaves the column empty.
        toolCallsPanel.removeAll()

        // Any status other than the three known strings falls back to the animated running icon.
        toolCalls.forEach { toolCall ->
            val icon =
                when (toolCall.status) {
                    "completed" -> AgentToolCallPanel.completedIcon()
                    "error" -> AgentToolCallPanel.errorIcon()
                    "cancelled" -> AgentToolCallPanel.cancelledIcon()
                    else -> AgentToolCallPanel.runningIcon()
                }

            // These flags pick the row type. An error always gets the expandable
            // AdvancedToolCallPanel, and an MCP tool also gets it when it has results or
            // meaningful input. For example, a non-MCP tool with results but no error still gets
            // the plain AgentToolCallPanel.
            val isMcpTool = toolCall.toolType == "mcp"
            val hasResults = !toolCall.result.isNullOrEmpty()
            val hasInput = ToolCallUtils.isInputMeaningful(toolCall.input, toolCall.inputMessage)
            val hasError = ToolCallUtils.isErrorMeaningful(toolCall.error)

            // Show advanced panel if there is an error or if it's an MCP tool with expandable content
            val shouldShowAdvanced = hasError || (isMcpTool && (hasResults || hasInput || hasError))

            val toolCallComponent =
                if (shouldShowAdvanced) {
                    AdvancedToolCallPanel(
                        project = project,
                        name = toolCall.name,
                        icon = icon,
                        progress = toolCall.progressMessage,
                        input = toolCall.input,
                        inputMessage = toolCall.inputMessage,
                        results = toolCall.result,
                        error = toolCall.error,
                    )
                } else {
                    AgentToolCallPanel(
                        project = project,
                        name = toolCall.name,
                        icon = icon,
                        progress = toolCall.progressMessage,
                    )
                }

            toolCallsPanel.add(toolCallComponent)
        }

        // Rows were removed and added after the panel may already be on screen, so the layout and
        // painting must be refreshed here or the old rows stay visible.
        toolCallsPanel.revalidate()
        toolCallsPanel.repaint()
    }
}
