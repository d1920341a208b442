/*
 * Builds a text-capable toolbar button around a ContextAddAction with the attach icon, so clicking
 * it opens the context popup over the given component for the given UI kind.
 */
package com.github.cyvotia.context

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.UiKindType
import com.github.cyvotia.ui.component.BottomPanelActionButtonLook
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import javax.swing.BorderFactory
import javax.swing.JComponent

/**
 * An action to control adding more context to the prompt
 */
 class AddContextAction(
     private val above: JComponent,
     private val getCurrentContextFiles: () -> Set<String>,
     private val uiKindType: UiKindType,
 ) : ActionButtonWithText(
     createAction(above, getCurrentContextFiles, uiKindType),
     createAction(above, getCurrentContextFiles, uiKindType).templatePresentation.clone(),
     "unknown",
     ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE,
 ) {

     companion object {
         /**
          * The constructor calls this twice, so the button's action and the presentation cloned
          * for it come from two separate ContextAddAction instances built from the same arguments.
          */
         private fun createAction(
             above: JComponent,
             getCurrentContextFiles: () -> Set<String>,
             uiKindType: UiKindType,
         ): ContextAddAction {
             val icon = CopilotIcons.Attach
             return ContextAddAction(getCurrentContextFiles, above, uiKindType, icon)
         }
     }

    /**
     * Makes the button focusable, pads it with an empty border (top 3, left 6, bottom 3, right 3)
     * and swaps in the bottom-panel look.
     */
    init {
        isFocusable = true
        border = BorderFactory.createEmptyBorder(3, 6, 3, 3)
        setLook(BottomPanelActionButtonLook())
    }
}
