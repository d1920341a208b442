/*
 * Opens instruction and prompt markdown files in the editor, either the global files tracked by
 * CopilotInstructionsFileListenerService or files under the project's .github folder that it
 * creates on demand. Each open action first resolves a project (the current one, else the first
 * open project, else it does nothing). It then closes a focused settings dialog, locates or writes
 * the file on disk, and opens it through the virtual file system. Existing files are never
 * overwritten; only missing ones are created, either empty or from a front-matter template.
 */
package com.github.cyvotia.copilotInstructions.service

import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

@Service(Service.Level.APP)
class CopilotInstructionsFileService {

    companion object {
        private const val GITHUB_DIR = ".github"
        private const val COPILOT_INSTRUCTIONS_FILE = "copilot-instructions.md"
        private const val GIT_COMMIT_INSTRUCTIONS_FILE = "git-commit-instructions.md"
        private const val INSTRUCTIONS_DIR = "instructions"
        private const val PROMPTS_DIR = "prompts"

        fun getInstance(): CopilotInstructionsFileService =
            ApplicationManager.getApplication()
                .getService(CopilotInstructionsFileService::class.java)
    }

    /**
     * Lookup is delegated to the listener service, which owns the tracked global file.
     */
    fun getCopilotInstructionsFile(): VirtualFile? {
        return CopilotInstructionsFileListenerService.getInstance().getCopilotInstructionsFile()
    }

    fun getGitCommitInstructionsFile(): VirtualFile? {
        return CopilotInstructionsFileListenerService.getInstance().getGitCommitInstructionsFile()
    }

    fun openCopilotInstructionsFile() {
        val project = ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull()
            ?: return
        // Any settings dialog holding focus is closed before the file lookup, even when no file is
        // then found to open.
        closeSettingsDialog()

        val file = getCopilotInstructionsFile()

        // A null file means nothing is opened and the user gets no message.
        if (file != null) {
            FileEditorManager.getInstance(project).openFile(file, true)
        }
    }

    fun openGitCommitInstructionsFile() {
        val project = ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull()
            ?: return
        closeSettingsDialog()

        val file = getGitCommitInstructionsFile()

        if (file != null) {
            FileEditorManager.getInstance(project).openFile(file, true)
        }
    }

    /**
     * Targets <project base>/.github/copilot-instructions.md.
     */
    fun openOrCreateWorkspaceCopilotInstructionsFile() {
        val project = ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull()
            ?: return
        closeSettingsDialog()

        val workspaceFile = File(project.basePath, "$GITHUB_DIR/$COPILOT_INSTRUCTIONS_FILE")

        // mkdirs creates .github when absent; an existing file, even an empty one, is opened
        // unchanged.
        if (!workspaceFile.exists()) {
            workspaceFile.parentFile.mkdirs()
            workspaceFile.writeText("")
        }

        // The refresh makes the virtual file system pick up a file that was just written through
        // java.io; a null result leaves the editor untouched.
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(workspaceFile)
        if (virtualFile != null) {
            FileEditorManager.getInstance(project).openFile(virtualFile, true)
        }
    }

    /**
     * Same flow as openOrCreateWorkspaceCopilotInstructionsFile, for
     * .github/git-commit-instructions.md.
     */
    fun openOrCreateWorkspaceGitCommitInstructionsFile() {
        val project = ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull()
            ?: return
        closeSettingsDialog()

        val workspaceFile = File(project.basePath, "$GITHUB_DIR/$GIT_COMMIT_INSTRUCTIONS_FILE")

        if (!workspaceFile.exists()) {
            workspaceFile.parentFile.mkdirs()
            workspaceFile.writeText("")
        }

        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(workspaceFile)
        if (virtualFile != null) {
            FileEditorManager.getInstance(project).openFile(virtualFile, true)
        }
    }

    /**
     * Asks for a name and opens .github/instructions/<name>.instructions.md, creating it from a
     * template when missing. Cancelling the dialog returns null, and a whitespace-only name also
     * ends the action without creating anything.
     */
    fun openOrCreateInstructionFile() {
        val project = ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull()
            ?: return
        closeSettingsDialog()

        val fileName = Messages.showInputDialog(
            project,
            "Enter instruction file name:",
            "Create Instruction File",
            Messages.getQuestionIcon(),
            "",
            null
        ) ?: return

        if (fileName.isBlank()) {
            return
        }

        // Example: "my rules/v2" becomes my_rules_v2, giving
        // .github/instructions/my_rules_v2.instructions.md.
        val sanitizedFileName = sanitizeFileName(fileName)
        val instructionFile = File(project.basePath, "$GITHUB_DIR/$INSTRUCTIONS_DIR/$sanitizedFileName.instructions.md")

        if (!instructionFile.exists()) {
            instructionFile.parentFile.mkdirs()
            // trimIndent removes the common indentation and the blank first and last lines, so the
            // file begins with the --- front-matter line.
            val defaultContent = """
                ---
                applyTo: '**'
                description: 'description'
                ---
                Provide project context and coding guidelines that AI should follow when generating code, answering questions, or reviewing changes.
            """.trimIndent()
            instructionFile.writeText(defaultContent)
        }

        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(instructionFile)
        if (virtualFile != null) {
            FileEditorManager.getInstance(project).openFile(virtualFile, true)
        }
    }

    /**
     * Prompt counterpart of openOrCreateInstructionFile; it writes
     * .github/prompts/<name>.prompt.md with a template that has only a description field.
     */
    fun openOrCreatePromptFile() {
        val project = ApplicationUtil.findCurrentProject()
            ?: ProjectManager.getInstance().openProjects.firstOrNull()
            ?: return
        closeSettingsDialog()

        val fileName = Messages.showInputDialog(
            project,
            "Enter prompt file name:",
            "Create Prompt File",
            Messages.getQuestionIcon(),
            "",
            null
        ) ?: return

        if (fileName.isBlank()) {
            return
        }

        val sanitizedFileName = sanitizeFileName(fileName)
        val promptFile = File(project.basePath, "$GITHUB_DIR/$PROMPTS_DIR/$sanitizedFileName.prompt.md")

        if (!promptFile.exists()) {
            promptFile.parentFile.mkdirs()
            val defaultContent = """
                ---
                description: 'description'
                ---
                Define the task to achieve, including specific requirements, constraints, and success criteria.
            """.trimIndent()
            promptFile.writeText(defaultContent)
        }

        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(promptFile)
        if (virtualFile != null) {
            FileEditorManager.getInstance(project).openFile(virtualFile, true)
        }
    }

    /**
     * Each character other than ASCII letters, digits, dot, underscore or hyphen becomes one
     * underscore, so the result has no path separator. Example: "é/x" becomes "__x".
     */
    private fun sanitizeFileName(fileName: String): String {
        return fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    /**
     * close(0) uses DialogWrapper's OK exit code; nothing happens when no settings dialog is found
     * from focus.
     */
    private fun closeSettingsDialog() {
        val wrapper = SettingsDialog.findInstanceFromFocus()
        wrapper?.close(0)
    }
}
