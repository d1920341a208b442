package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.conversation.ConversationService
import com.github.cyvotia.chat.message.TypeWriter
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor

/**
 * A Swing component that renders a single [EditMessage].
 *
 * Extends [com.github.cyvotia.agent.edit.message.EditMessageComponent] and adds a
 * [com.github.cyvotia.chat.message.TypeWriter] bound to this component.
 */
class CopilotEditMessageComponent(
  editMessage: EditMessage,
  conversationService: ConversationService,
  project: Project,
  isPanelView: Boolean = true,
  separatorColor: JBColor = Style.Colors.separators,
  first: Boolean = false,
) : EditMessageComponent(
    editMessage = editMessage,
    conversationService = conversationService,
    project = project,
    first = first,
    isPanelView = isPanelView,
    separatorColor = separatorColor
) {
  /**
   * Text written through this TypeWriter updates this component, which is passed in as its
   * updatable target.
   */
  val typeWriter = TypeWriter(component = this)

  /**
   * Runs after the superclass constructor, so loadingPanel already exists when it is shown here.
   */
  init {
    // Make the loading panel visible by default.
    loadingPanel.isVisible = true
  }
}
