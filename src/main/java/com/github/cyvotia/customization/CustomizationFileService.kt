/*
 * Application-wide service that opens and lists customization files for whichever project appears
 * active. open either shows a scope-specific dialog when the file carries a customization
 * descriptor, or resolves a path under the scope's base directory. In the second case it creates
 * missing directories and default content, refreshes chat modes, opens the file in an editor and
 * closes any focused settings dialog. enumerate resolves the same base directory and hands listing
 * to the file itself. Both start from guessProject, so with no usable project they do nothing.
 */
package com.github.cyvotia.customization

import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.customization.dialog.GlobalCustomizeFilesDialog
import com.github.cyvotia.customization.dialog.WorkspaceCustomizeFilesDialog
import com.github.cyvotia.util.ApplicationUtil
import com.github.cyvotia.util.copilotConfigPath
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.IdeFrame
import com.intellij.openapi.wm.ex.WindowManagerEx
import com.intellij.util.application
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.exists
import kotlin.io.path.writeText

@Service(Service.Level.APP)
class CustomizationFileService {
    companion object {
        private const val GITHUB_DIR = ".github"

        fun getInstance(): CustomizationFileService {
            return application.service()
        }
    }

    /**
     * With createIfNotExists false, a missing file returns early without creating anything; the
     * descriptor branch never looks at the flag.
     */
    fun open(file: CustomizationFile, createIfNotExists: Boolean = true) {
        val project = guessProject() ?: return

        if (file.customizationDescriptor != null) {
            // Here the settings dialog is closed before the new dialog is shown, whereas the path
            // branch closes it only after the editor opens.
            this.closeSettingsDialog()

            when (file.scope) {
                CustomizationFileScope.Workspace -> WorkspaceCustomizeFilesDialog(project, file).show()
                CustomizationFileScope.Global -> GlobalCustomizeFilesDialog(project, file).show()
            }

            return
        }

        // Null when a workspace-scoped project has no base path or the file has no relative path,
        // in which case nothing happens.
        val customizationFile = getCustomizationFile(project, file) ?: return

        if (!createIfNotExists && !customizationFile.exists()) {
            return
        }

        // The non-null assertion assumes the resolved path has a parent directory.
        val customizationDir = customizationFile.parent!!
        if (!customizationDir.exists()) {
            Files.createDirectories(customizationDir)
        }

        if (!customizationFile.exists()) {
            // Default content goes only into a new file; an existing file's content is never
            // overwritten.
            customizationFile.writeText(file.defaultContent)
        }

        // Refresh the chat modes list
        val chatModeService = project.service<ChatModeService>()
        // The refresh runs after the file exists on disk, so a newly written file is present when
        // the list is rebuilt.
        chatModeService.refreshChatModes()

        openFileInEditor(project, customizationFile)

        this.closeSettingsDialog()
    }

    fun enumerate(file: CustomizationFile): Sequence<Path> {
        val project = this.guessProject() ?: return emptySequence()

        val basePath = getBasePath(project, file) ?: return emptySequence()

        return file.enumerateAllFilePaths(basePath)
    }

    /**
     * Three sources are tried in order: the most recently focused IDE frame's project, the current
     * context, then the first open project that is initialized and not disposed.
     */
    private fun guessProject(): Project? {
        // Try to get project from the window manager
        val windowManager = WindowManagerEx.getInstanceEx()
        val ideFrame = windowManager.getMostRecentFocusedWindow()

        if (ideFrame is IdeFrame) {
            return ideFrame.project
        }

        // Try to get project from current context
        ApplicationUtil.findCurrentProject()?.let { return it }

        // Fallback: use the first initialized, not disposed open project
        return ProjectManager.getInstance().getOpenProjects()
            .firstOrNull { it.isInitialized && !it.isDisposed }
    }

    /**
     * Workspace scope gives the project base plus .github, e.g. /work/app becomes
     * /work/app/.github, or null without a base path; Global scope returns copilotConfigPath as
     * is.
     */
    private fun getBasePath(project: Project, file: CustomizationFile): Path? {
        return when (file.scope) {
            CustomizationFileScope.Workspace -> {
                project.basePath?.let { Paths.get(it, GITHUB_DIR) }
            }

            CustomizationFileScope.Global -> {
                copilotConfigPath
            }
        }
    }

    private fun getCustomizationFile(project: Project, file: CustomizationFile): Path? {
        val basePath = this.getBasePath(project, file) ?: return null
        val relativePath = file.relativeFilePath ?: return null

        return basePath.resolve(relativePath)
    }

    private fun openFileInEditor(project: Project, file: Path) {
        val localFileSystem = LocalFileSystem.getInstance()
        // The cached lookup can miss a file just written to disk, so a refreshing lookup follows;
        // if both fail the file is not opened.
        val virtualFile = localFileSystem.findFileByNioFile(file)
            ?: localFileSystem.refreshAndFindFileByNioFile(file)
            ?: return

        val fileEditorManager = FileEditorManager.getInstance(project)
        fileEditorManager.openFile(virtualFile, true)
    }

    private fun closeSettingsDialog() {
        // Closes with the OK exit code, and does nothing when no settings dialog is found from
        // focus.
        SettingsDialog.findInstanceFromFocus()?.close(DialogWrapper.OK_EXIT_CODE)
    }
}
