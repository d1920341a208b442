package com.github.cyvotia.template

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.platform.utils.FileService
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class PromptTemplateListItemComponent(
  val conversationPromptTemplate: ConversationPromptTemplate,
) : JPanel(BorderLayout()) {
  /**
   * Exclusion is checked once, at construction; the enabled state does not follow later changes of
   * the current file.
   */
  init {
    val isItemEnabled = !isFileExcluded()

    // Add ID label on the west side of the panel
    val idLabel = JLabel("/${conversationPromptTemplate.id}")
    idLabel.isEnabled = isItemEnabled
    add(idLabel, BorderLayout.WEST)

    // Add description label with the same color as the IDE's native description color
    val descriptionLabel = JLabel(conversationPromptTemplate.description).apply {
      border = BorderFactory.createEmptyBorder(0, 8, 0, 0)
      // The theme key wins when defined; otherwise the light/dark gray pair is used.
      foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
      isEnabled = isItemEnabled
    }
    add(descriptionLabel, BorderLayout.EAST)
    // Panel and both labels are disabled together when the current file is excluded.
    isEnabled = isItemEnabled
  }

  /**
   * Only templates with the "editor" scope can be disabled; with no current file, an empty URI is
   * passed to isExcluded.
   */
  private fun isFileExcluded(): Boolean {
    // If the prompt template is for 'editor' scope, we check if the current file is excluded
    if (!conversationPromptTemplate.scopes.contains("editor")) return false
    val fileService = FileService()
    val currentFileUri = fileService.currentFile?.uri ?: ""
    val contentExclusionStatusService = ContentExclusionStatusService()
    return contentExclusionStatusService.isExcluded(currentFileUri)
  }
}
