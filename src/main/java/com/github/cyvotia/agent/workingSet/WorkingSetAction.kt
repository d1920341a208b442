/*
 * Context action that adds the selected files to the agent working set and then shows the chat
 * tool window. update shows it only when every selected item is a non-directory file with a
 * non-binary PSI file, then disables it if any selection is content-excluded. actionPerformed
 * publishes one addition per file.
 */
package com.github.cyvotia.agent.workingSet

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager

class WorkingSetAction : AnAction("Add File to Working Set in Agent") {
	/**
	 * update runs on a background thread, where the per-file PSI lookups and exclusion checks
	 * happen.
	 */
	override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

	override fun actionPerformed(e: AnActionEvent) {
		val project = e.project ?: return
		// When there is no file array, the elvis return also skips showing the tool window.
		e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY)?.forEach { virtualFile ->
			AgentFileInWorkingSetListener.syncWorkingSetAddition(project, virtualFile)
		} ?: return

		val toolWindowManager = ToolWindowManager.getInstance(project)
		// Looked up by this title. If no tool window has that id, nothing is shown.
		val copilotChatToolWindow = toolWindowManager.getToolWindow("GitHub Copilot Chat")
		copilotChatToolWindow?.show()
	}

	override fun update(e: AnActionEvent) {
		val project = e.project ?: return
		val presentation = e.presentation
		// Without a project or a file array, the presentation keeps its prior state and
		// super.update is skipped.
		val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return
		presentation.isEnabledAndVisible = files.all { file ->
			if (file.isDirectory) return@all false
			// Only non-binary files can be added
			val psiFile = PsiManager.getInstance(project).findFile(file)
			// A file with no PSI file yields null here, which is not false, so it hides the
			// action.
			psiFile?.fileType?.isBinary == false
		}

		// Enablement is then set from the exclusion of every selected file, and visibility stays as
		// computed above.
		e.presentation.isEnabled = files.none { ContentExclusionStatusService().isExcluded(it.uri) }
		super.update(e)
	}
}
