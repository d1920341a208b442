/*
 * Sends each selected file to the working-set addition topic, then shows the chat tool window. The
 * action is visible only when every selection is a non-binary file, and enabled only when none is
 * excluded.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.psi.PsiManager

class WorkingSetAction : AnAction("Add File to Working Set in Edits") {
  /**
   * Update runs on a background thread, which allows the PSI lookups in update.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.getProject() ?: return
    val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return

    for (file in files) {
      EditFileInWorkingSetAdditionListener.onWorkingSetAddition(project, file)
    }

    // The tool window is found by this exact id; if it is absent, nothing is shown.
    ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")?.show()
  }

  override fun update(e: AnActionEvent) {
    val project = e.getProject() ?: return

    val presentation: Presentation = e.getPresentation()
    val files = e.getData(LangDataKeys.VIRTUAL_FILE_ARRAY) ?: return

    presentation.setEnabledAndVisible(
      files.all {
        // A file with no PSI gives null rather than false, so it hides the action, just as a
        // directory or binary file does.
        it.isDirectory.not() && PsiManager.getInstance(project).findFile(it)?.fileType?.isBinary == false
      }
    )

    // Visibility stays as set above; enablement then depends on the exclusion status of every
    // selected file.
    e.presentation.isEnabled = files.none {
      ContentExclusionStatusService().isExcluded(it.uri)
    }

    super.update(e)
  }
}
