/*
 * Closes the inline chat of one editor when its close button is pressed, and through DumbAware
 * stays available while the IDE is indexing.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.DumbAware

/**
 * The close button of an inline chat: closes the chat open in [editor].
 */
class CloseInlineChatAction(private val editor: Editor) :
    AnAction("Close", "Close inline chat", CopilotIcons.CloseSmall), DumbAware {

    /**
     * The action's update checks run on the event dispatch thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Uses the editor captured at construction, not one from the event's data context, so the
        // button closes the chat it belongs to.
        InlineChatService.closeInlineChat(editor)
    }
}
