/*
 * Shows a sparkle icon in the gutter with the inline chat tooltip; a click runs the supplied
 * onClick with that click's action event.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.markup.GutterIconRenderer
import javax.swing.Icon

/**
 * equals and hashCode come from the data class and cover both line and onClick.
 */
@Suppress("EqualsOrHashCode")
internal data class InlineChatGutterIconRenderer(
    private val line: Int,
    private val onClick: (AnActionEvent) -> Unit,
) : GutterIconRenderer() {

    override fun getIcon(): Icon = CopilotIcons.SparkleFilled

    override fun getTooltipText() = CopilotBundleEx.InlineChat.intentionActionText

    override fun getClickAction(): AnAction {
        return object : AnAction() {
            override fun actionPerformed(event: AnActionEvent) {
                onClick(event)
            }
        }
    }
}
