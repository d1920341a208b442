package com.github.cyvotia.chat.panels

import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import javax.swing.JPanel

/**
 * A group of checkbox-like buttons that are mutually exclusive, i.e. at most one button can be selected at any time.
 */
class MutuallyExclusiveToggleActionButtonGroup(
  actions: List<MutuallyExclusiveToggleAction>,
  onNoSelection: () -> Unit = {},
  selectedAction: MutuallyExclusiveToggleAction? = null
) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {

  /**
   * Mapping of [MutuallyExclusiveToggleAction]s to [ActionButton]s.
   */
  private val actionToButton = linkedMapOf<MutuallyExclusiveToggleAction, ActionButton>()

  init {
    isOpaque = false

    actions.forEachIndexed { index, action ->
      val button = actionButton(action).also {
        actionToButton[action] = it
      }

      button.isEnabled = true

      // The first button gets no left border, so borders fall only between adjacent buttons.
      if (index != 0) {
        button.border = Style.Borders.actionButtonBorderLeft
      }

      add(button)
    }

    // Listeners are attached only after the loop, because each one looks up the buttons of the
    // other actions in the map.
    actionToButton.forEach { (action, _) ->
      action.run {
        addSelectedListener { event ->
          actionToButton.keys.filter { other -> other != this }.forEach { other ->
            if (other.isSelected(event)) {
              // Click the previously selected button to deselect it
              actionToButton[other]!!.click()
            }
          }
        }
        addDeselectedListener {
          // This one is checked too, so onNoSelection runs only when no action in the group
          // reports itself selected.
          val otherActionsAreSelected = actionToButton.keys.any { other -> other.isSelected() }

          if (!otherActionsAreSelected) {
            onNoSelection()
          }
        }
      }
    }

    selectedAction?.setSelected(true)
  }
}
