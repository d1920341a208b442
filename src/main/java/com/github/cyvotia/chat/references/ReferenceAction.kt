/*
 * Provides a menu action that announces each selected file as a chat reference and then opens the
 * chat tool window. Its update step shows the action only for text files and disables it when any
 * selected file is excluded.
 */
package com.github.cyvotia.chat.references

import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager

class ReferenceAction : AnAction("Reference File in Chat") {

    /**
     * Does nothing without a project or a file selection, and raises one addition event per
     * selected file.
     */
    override fun actionPerformed(e: AnActionEvent) {
	val project = e.project ?: return
	val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return
	for (file in files) {
	    AgentReferenceAdditionListener.onReferenceAddition(project, file)
	}
	val toolWindowId = "GitHub Copilot Chat"
	val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(toolWindowId)
	// If no tool window with this id is registered, nothing is shown.
	toolWindow?.show()
    }

    override fun update(e: AnActionEvent) {
	val project = e.project ?: return
	val presentation = e.presentation

	// Without a project or a selection, the presentation is left unchanged.
	val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return
	// Each file must be a non-directory whose PSI file type is non-binary. A file with no PSI file
	// counts as non-text, because null == false is false.
	val allText = files.all { file ->
	    !file.isDirectory && PsiManager.getInstance(project).findFile(file)?.fileType?.isBinary == false
	}

	presentation.setEnabledAndVisible(allText)
	// This runs after the visibility line, so the enabled state depends only on exclusion: a
	// single excluded file disables the action.
	e.presentation.isEnabled = files.none { ContentExclusionStatusService().isExcluded(it.uri) }
	super.update(e)
    }

    /**
     * Update runs on a background thread, where the PSI lookups in the text check take place.
     */
    override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
