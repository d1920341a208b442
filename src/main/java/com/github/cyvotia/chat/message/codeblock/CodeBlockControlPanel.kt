package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.github.cyvotia.ui.component.inAllChildren
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.impl.ActionButton

import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

import javax.swing.BorderFactory
import javax.swing.JPanel

/**
 * This component is used to display the control panel for the code block, which includes buttons used to copy and insert the code block.
 *
 * @param chatMessage The chat message that the code block is in
 * @param codeBlockIndex Represents the index of the codeblock within the chat message
 * @param actionGroupId The action group id for the code block
 * @param codeBlock The code block that the control panel is for
 * @param conversationService The conversation service to be used for the code block
 * @property log The logger to be used for logging
 */
class CodeBlockControlPanel(
  chatMessage: ChatMessage,
  codeBlockIndex: Int,
  actionGroupId: String,
  codeBlock: CodeBlock,
  conversationService: ConversationService? = null,
  private val log: Logger = GitHubLogger(CodeBlockControlPanel::class.java)
) : JPanel(GridBagLayout()) {
  private val copyAction = CopyCodeBlockAction(
    codeBlockIndex, chatMessage, codeBlock, conversationService
  )
  private val copyActionButton = actionButton(copyAction)
  private val insertCodeBlockAtCaretAction = InsertCodeBlockAtCaretAction(
    codeBlockIndex, chatMessage, codeBlock, conversationService
  )
  private val insertCodeBlockAtCaretActionButton = actionButton(insertCodeBlockAtCaretAction)
  private val insertIntoTerminalAction = InsertIntoTerminalAction(
    codeBlock, conversationService
  )
  private val insertIntoTerminalActionButton = actionButton(insertIntoTerminalAction)
  internal val buttonPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0))

  /**
   * Entering shows the panel and leaving hides it. This listener is put on the button row and on
   * every child, so moving from the row onto a button fires its entered event and the panel stays
   * shown.
   */
  private val mouseListener = object : MouseAdapter() {
    override fun mouseExited(e: MouseEvent?) {
      isVisible = false
      super.mouseExited(e)
    }

    override fun mouseEntered(e: MouseEvent?) {
      isVisible = true
      super.mouseEntered(e)
    }
  }

  init {
    this.isOpaque = false
    // The panel starts hidden. The container's focus listener and the mouse listener decide when
    // it shows.
    this.isEnabled = false
    this.isVisible = false
    this.border =
      RoundLineBorder(Style.Colors.CodeBlock.ControlPanel.backGround, 5, true, 5)

    buttonPanel.background = Style.Colors.CodeBlock.ControlPanel.backGround

    copyActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
    buttonPanel.add(copyActionButton)
    insertCodeBlockAtCaretActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
    buttonPanel.add(insertCodeBlockAtCaretActionButton)
    // The terminal button is added only for shell-command languages.
    if (InsertIntoTerminalAction.isShellCommand(codeBlock.getLanguage())) {
      insertIntoTerminalActionButton.border = BorderFactory.createEmptyBorder(0, 0, 0, 4)
      buttonPanel.add(insertIntoTerminalActionButton)
    }
    buttonPanel.addMouseListener(mouseListener)
    (buttonPanel).inAllChildren { it.addMouseListener(mouseListener) }

    val constraints = GridBagConstraints()
    constraints.gridx = 0
    constraints.gridy = 0
    constraints.fill = GridBagConstraints.BOTH
    constraints.anchor = GridBagConstraints.NORTHEAST
    add(buttonPanel, constraints)
    // The size is fixed from the buttons present now. Buttons added later through addButton do not
    // change it.
    maximumSize = preferredSize

    // This replaces any group already registered under this id. Only copy and insert-at-caret are
    // in it, never the terminal action.
    ActionManager.getInstance().replaceAction(
      actionGroupId,
      DefaultActionGroup(
        copyAction,
        insertCodeBlockAtCaretAction,
      )
    )

    // Hide the panel once focus leaves the last button for something outside the button row
    buttonPanel.components.last().addFocusListener(object : FocusAdapter() {
      override fun focusLost(e: FocusEvent?) {
        // Only direct children of the button row count. A null opposite component also hides the
        // panel.
        val isFromChild = buttonPanel.components.contains(e?.oppositeComponent)
        if (!isFromChild) {
          this@CodeBlockControlPanel.isVisible = false
        }
        super.focusLost(e)
      }
    })
  }

  /**
   * Adds an action button at the start of this panel.
   */
  fun addButton(button: ActionButton) {
    button.addMouseListener(mouseListener)
    // Inserting at index 0 keeps the focus-lost listener on the same last button. Only the button
    // itself gets the mouse listener.
    buttonPanel.add(button, 0)
  }
}
