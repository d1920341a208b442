/*
 * An action that sends a slash command to the chat entry point. It is shown only in editor popup
 * places and is disabled when the current file is under content exclusion.
 */
package com.github.cyvotia.chat.actions

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.chat.input.EntryPointListener
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys

open class SlashCommandAction(name: String, private val command: String) : AnAction(name) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun actionPerformed(e: AnActionEvent) {
        // For a command of "explain", the entry point receives "/explain".
        EntryPointListener.onEntryPoint("/${command}", e.project)
    }

    override fun update(e: AnActionEvent) {
        // Visibility is decided here from the place. The later assignment only changes the enabled
        // state, so an excluded file leaves the item visible but greyed out.
        e.presentation.isEnabledAndVisible = e.place.contains("EditorPopup", false)
        val currentFile = e.getData(LangDataKeys.VIRTUAL_FILE)
        val uri = currentFile?.uri ?: ""
        e.presentation.isEnabled = !ContentExclusionStatusService().isExcluded(uri)
        super.update(e)
    }
}
