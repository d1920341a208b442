package com.github.cyvotia.template

import com.intellij.ui.components.JBList
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.event.MouseInputAdapter

/**
 * A custom list component specifically designed for displaying and managing prompt template items.
 *
 * This class extends [JBList] to provide custom rendering and interaction behavior for prompt template items.
 * It handles displaying the items with proper borders, rendering and mouse click events.
 *
 * @see PromptTemplateListItemComponent
 * @see PromptTemplateListCellRenderer
 */
class PromptTemplateList(
  list: List<PromptTemplateListItemComponent>,
  onMouseClick: (PromptTemplateListItemComponent) -> Unit,
) : JBList<PromptTemplateListItemComponent>(list) {
  init {
    // Setting the border with some spacing
    border = BorderFactory.createEmptyBorder(0, 5, 0, 5)

    // Set the custom cell renderer
    cellRenderer = PromptTemplateListCellRenderer()

    // Add mouse listener for handling item clicks
    addMouseListener(object : MouseInputAdapter() {
      // Uses the current selection rather than the clicked point; with nothing selected the click
      // is ignored and onMouseClick is not called.
      override fun mouseClicked(event: MouseEvent?) { onMouseClick(selectedValue ?: return) }
    })
  }
}
