/*
 * Draws the gutter mark of a next edit suggestion and turns a click into a two-item menu: Accept
 * calls controller.applySuggestion() and Reject calls controller.hidePopup(). The menu popup is
 * handed to the controller before it is shown, and it opens at the mouse when the click came from
 * one. Renderers are equal when they share editor and controller.
 */
package com.github.cyvotia.nes.ui

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.nes.controller.NextEditSuggestionsController
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.GutterIconRenderer
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint

import java.awt.event.MouseEvent

import javax.swing.Icon

/**
 * The gutter icon on the first line of a next edit suggestion. A click opens a small menu to
 * accept or reject the suggestion; the menu is registered with the controller so it is closed
 * together with the suggestion's popups.
 */
class NextEditSuggestionsGutterIconRenderer(
    private val editor: Editor,
    private val controller: NextEditSuggestionsController,
) : GutterIconRenderer() {

    override fun getIcon(): Icon = CopilotIcons.Sparkle

    override fun getTooltipText(): String = TOOLTIP

    override fun isNavigateAction(): Boolean = true

    override fun getClickAction(): AnAction = object : DumbAwareAction() {
        override fun actionPerformed(e: AnActionEvent) {
            val group = DefaultActionGroup(
                object : DumbAwareAction(ACCEPT_TEXT) {
                    override fun actionPerformed(e: AnActionEvent) = controller.applySuggestion()
                },
                object : DumbAwareAction(REJECT_TEXT) {
                    override fun actionPerformed(e: AnActionEvent) = controller.hidePopup()
                },
            )
            val popup = JBPopupFactory.getInstance().createActionGroupPopup(
                null,
                group,
                e.dataContext,
                JBPopupFactory.ActionSelectionAid.SPEEDSEARCH,
                true
            )
            // Registered before show(), so the controller already holds the menu by the time it
            // appears and can close it.
            controller.setActiveMenuPopup(popup)
            // A mouse click gives a MouseEvent and places the menu at the pointer; any other or
            // missing input event falls back to a spot the platform picks in the editor.
            val mouseEvent = e.inputEvent as? MouseEvent
            if (mouseEvent != null) {
                popup.show(RelativePoint(mouseEvent))
            } else {
                popup.showInBestPositionFor(editor)
            }
        }
    }

    /**
     * Equality uses only editor and controller, and hashCode uses the same two, so two renderers
     * for one suggestion UI compare equal whatever the icon or tooltip.
     */
    override fun equals(other: Any?): Boolean =
        other is NextEditSuggestionsGutterIconRenderer && other.editor == editor && other.controller == controller

    override fun hashCode(): Int = 31 * editor.hashCode() + controller.hashCode()

    companion object {
        private const val TOOLTIP = "Copilot next edit suggestion"
        private const val ACCEPT_TEXT = "Accept Suggestion (Tab)"
        private const val REJECT_TEXT = "Reject Suggestion (Esc)"
    }
}
