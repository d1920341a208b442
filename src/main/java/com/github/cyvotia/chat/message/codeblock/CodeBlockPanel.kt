/*
 * Stacks a chat code block's display panel and, when a conversation service is given, a
 * right-aligned control panel in one layered pane, so the controls float over the code. The code
 * block and the control panel share one action group id, built from the message's turn id and the
 * block index, so each block in a turn gets its own actions. The display panel takes its preferred
 * size from the code block and falls back to a fixed size.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.panels.ResizableCardLayoutPanel
import com.github.cyvotia.platform.utils.getBestProject
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.awt.Dimension
import java.awt.FlowLayout
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.OverlayLayout

class CodeBlockPanel(
    markdownPartial: Markdown.MarkdownPartial,
    project: Project = ProjectManager.getInstance().getBestProject(),
    codeBlockIndex: Int,
    chatMessage: ChatMessage,
    conversationService: ConversationService?,
) : JLayeredPane() {

    private val log: Logger = GitHubLogger(CodeBlockPanel::class.java)

    /**
     * With turn id "t1" and block index 2 the id is "t1-2"; a null turn id is rendered by the
     * string template as "null-2".
     */
    private val controlPanelActionGroupId: String = "${chatMessage.turnId}-$codeBlockIndex"

    val codeBlock =
        CodeBlock(
            codeBlockPanel = this,
            markdownPartial = markdownPartial,
            project = project,
            codeBlockIndex = codeBlockIndex,
            controlPanelActionGroupId = controlPanelActionGroupId,
            chatMessage = chatMessage,
            conversationService = conversationService
        )

    val controlPanel = CodeBlockControlPanel(chatMessage, codeBlockIndex, controlPanelActionGroupId, codeBlock, conversationService)

    private var controlPanelContainer: JPanel? = null

    /**
     * The display panel's size follows the code block, so the overlay is as large as the code it
     * shows.
     */
    private val codeBlockDisplayPanel =
        object : ResizableCardLayoutPanel() {
            override fun getPreferredSize(): Dimension {
                return try {
                    codeBlock.preferredSize
                } catch (e: IllegalArgumentException) {
                    // Fall back to a fixed size when the code block cannot report one
                    log.warn("Failed to get preferred size for code block: ${e.message}")
                    Dimension(300, 200)
                }
            }
        }
            .apply {
                isOpaque = false
                add(codeBlock)
            }

    init {
        isOpaque = false
        // OverlayLayout puts every child in the same area, one on top of another, instead of
        // placing them side by side.
        layout = OverlayLayout(this)

        // Only show control panel if conversation service is available
        if (conversationService != null) {
            // The control panel is created in every case, but it is only added to the pane when
            // this branch runs.
            controlPanelContainer =
                JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
                    isOpaque = false
                    add(controlPanel)
                    border = Style.Borders.codeBlockControlPanelBorder
                }
            // POPUP_LAYER is above the default layer, where the display panel is added below, so
            // the controls paint over the code.
            add(controlPanelContainer, POPUP_LAYER)
        }

        add(codeBlockDisplayPanel)
    }

    /**
     * Returning false tells Swing that the children may overlap, so it repaints the whole stack
     * rather than one child alone; the overlaid controls rely on this to stay visible.
     */
    override fun isOptimizedDrawingEnabled(): Boolean = false
}
