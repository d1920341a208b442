/*
 * Stacks a code block viewer and its control panel in one layered pane, with the controls
 * right-aligned on the popup layer above the code. The control panel is shown when the mouse
 * enters the code editor's content and hidden when it leaves. The editor's context menu uses the
 * control panel's action group. The display panel reports the code block's preferred size, so the
 * pane is laid out around the code.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.chat.panels.ResizableCardLayoutPanel
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorCustomization
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.OverlayLayout

class CodeBlockPanel(project: Project, code: String, language: String? = null) : JLayeredPane() {
    private val log: Logger = Logger<CodeBlockPanel>()
    val controlPanel = CodeBlockControlPanel()


    val codeBlock: CodeBlock = CodeBlock(project, code, language, listOf(EditorCustomization { editor ->
        editor.contentComponent.addMouseListener(object : MouseAdapter() {
            override fun mouseExited(e: MouseEvent) {
                controlPanel.isVisible = false
                super.mouseEntered(e)
            }

            override fun mouseEntered(e: MouseEvent) {
                controlPanel.isVisible = true
                super.mouseEntered(e)
            }
        })

        editor.setContextMenuGroupId(controlPanel.actionGroupId)
    }))
    private var controlPanelContainer: JPanel? = null


    private val codeBlockDisplayPanel = object : ResizableCardLayoutPanel() {
        override fun getPreferredSize(): Dimension {
            return try {
                // Falls back to 300 by 200 when the code block throws IllegalArgumentException
                // instead of reporting a size.
                codeBlock.preferredSize!!
            } catch (e: IllegalArgumentException) {
                log.warn("Failed to get preferred size for code block: ${e.message}")
                Dimension(300, 200) // Provide a reasonable fallback size
            }
        }
    }.apply {
        isOpaque = false
        add(codeBlock)
    }

    init {
        isOpaque = false
        // OverlayLayout places both children over the same area instead of side by side.
        layout = OverlayLayout(this)



        controlPanelContainer = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)).apply {
            isOpaque = false
            add(controlPanel)
            border = Style.Borders.codeBlockControlPanelBorder
        }



        add(controlPanelContainer, POPUP_LAYER)
        add(codeBlockDisplayPanel)
    }


    /**
     * Tells Swing that children overlap, so the control panel is repainted over the code rather
     * than being hidden by it.
     */
    override fun isOptimizedDrawingEnabled(): Boolean = false
}
