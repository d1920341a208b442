/*
 * Editor context-menu action that opens an inline chat through InlineChatService's companion. It
 * is shown only where the place name contains EditorPopup, and it is disabled for files that the
 * content exclusion check reports as excluded.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.uri
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager

class OpenInlineChatAction : AnAction(
    CopilotBundle.get("action.copilot.chat.inline.open.title"),
    CopilotBundle.get("action.copilot.chat.inline.open.description"),
    AllIcons.General.Add
) {
    /**
     * update runs on a background thread, so it must not touch Swing state.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project ?: return
        // Uses the editor from the event's data context first, then the project's selected text
        // editor; if neither exists, nothing happens.
        val editor = event.dataContext.getData("editor") as Editor?
            ?: FileEditorManager.getInstance(project).selectedTextEditor
            ?: return
        InlineChatService.openInlineChat(editor)
    }

    override fun update(event: AnActionEvent) {
        event.presentation.isVisible = event.place.contains("EditorPopup")
        val currentVirtualFile = event.getData(LangDataKeys.VIRTUAL_FILE)
        val currentFileUri = currentVirtualFile?.uri ?: ""

        event.presentation.isEnabled = !ContentExclusionStatusService().isExcluded(currentFileUri)
        super.update(event)
    }
}
