/*
 * Renders a user's message in the edit conversation with a solid background and takes keyboard
 * focus when clicked. When the message has restorable files, its action area is replaced by a
 * panel holding a RestoreAction bound to this message and component, plus an empty JPanel.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.conversation.ConversationService
import com.github.cyvotia.agent.edit.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel

class UserEditMessageComponent(
    editMessage: EditMessage,
    conversationService: ConversationService,
    project: Project
) : EditMessageComponent(editMessage, conversationService, project) {
    
    private val mouseListener = object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent?) {
            // Requests focus on whichever component was clicked; isFocusable is set in init so
            // this one can accept it.
            e?.component?.requestFocusInWindow()
        }
    }
    
    init {
        isOpaque = true
        background = Style.Colors.Message.userMessageBackground
        isFocusable = true
        addMouseListener(mouseListener)
        
        if (editMessage.hasRestorableFiles()){
            
            replaceActionPanels(
                ActionButtonsPanel(listOf(RestoreAction(editMessage, this))), JPanel()
            )
        }
    }
    
    /**
     * Fills the whole bounds with the user-message colour; superclass painting is not invoked.
     */
    override fun paintComponent(g: Graphics) {
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        )
        
        g2d.color = Style.Colors.Message.userMessageBackground
        g2d.fillRect(0, 0, width, height)
        g2d.dispose()
    }
}
