/*
 * Builds a row of hand-off buttons for a chat mode and hides itself when the mode has none. Each
 * click looks up the target mode by id in ChatModeService and switches to it. It then puts the
 * hand-off prompt in the input area and optionally submits it. An unknown id shows an error
 * notification instead.
 */
package com.github.cyvotia.agent.input

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.ui.Font
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Panel showing hand-off buttons that switch to follow-up chat modes.
 */
class ChatSuggestNextPanel(
  private val inputTextArea: CopilotAgentInputTextArea? = null,
    private val project: Project
) : JPanel(BorderLayout()) {
    private val chatModeService = project.service<ChatModeService>()

    fun showPanel(mode: ChatMode) {
    val handOffs = mode.handOffs
    if(handOffs.isNullOrEmpty()) {
        isVisible = false
        return
    }

      // showPanel rebuilds the panel each time, so old labels and buttons are cleared first.
      removeAll()
    
      val label = JLabel("PROCEED FROM ${mode.name}")
      label.border = BorderFactory.createEmptyBorder(10, 10, 0, 0)
      val buttonsPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 5))
      handOffs.forEach { handoff ->
        val button = JButton(handoff.label)
        button.font = Font.medium
        button.addActionListener {
          // The lookup runs at click time against the current mode list, not the list present when
          // the button was built.
          val mode = chatModeService.chatModes.value.firstOrNull { m -> m.id == handoff.agent }
          if (mode != null) {
            chatModeService.switchToMode(mode)
            // With no input area, the click only switches the mode.
            inputTextArea?.text = handoff.prompt
            inputTextArea?.requestFocus()
            if(handoff.send) {
              // Submits only after the prompt text has been set, so the hand-off prompt is what
              // gets sent.
              inputTextArea?.submit()
            } 
            // The panel hides only after a successful switch and stays open when the id is not
            // found.
            hidePanel()
          } else {
            CopilotNotificationUtils.showError(project, "Chat mode with id ${handoff.agent} not found")
          }
        }
        buttonsPanel.add(button)
      }

      add(label, BorderLayout.NORTH)
      add(buttonsPanel, BorderLayout.CENTER)
      border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
      isVisible = true
      // Already visible after an earlier answer, the panel is laid out again for its new buttons.
      revalidate()
      repaint()
  }

    fun hidePanel() {
        isVisible = false
    }
}
