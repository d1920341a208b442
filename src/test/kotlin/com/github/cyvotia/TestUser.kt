package com.github.cyvotia

import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.github.GitHubService
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.ReadAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.File

/** What a user does in the tests of account-bound jobs: sign in, run actions, type in an editor. */
object TestUser {
    /** A file whose last line the stand-in model can complete ("    pri" -> "nt(\"hi\")"). */
    const val MAIN_PY = "def hello():\n    print(\"hi\")\n\ndef bye():\n    pri"

    /** Signs in as the Sign In action does: device flow chosen, the code dialog confirmed. */
    fun signIn() {
        System.setProperty("stub.browser.disabled", "true")
        Messages.setTestAnswerer { _, _, _ -> 0 }
        DialogWrapper.setTestExitCodeProvider { DialogWrapper.OK_EXIT_CODE }
        try {
            run("copilot.signIn")
            TestHost.waitUntil("signed in") { GitHubService.getInstance().isSignedIn }
        } finally {
            Messages.setTestAnswerer(null)
            DialogWrapper.setTestExitCodeProvider(null)
        }
    }

    /** Runs the action as a menu click would: update, then perform when enabled. */
    fun run(actionId: String) = ApplicationManager.getApplication().invokeAndWait {
        val manager = ActionManager.getInstance()
        manager.tryToExecute(manager.getAction(actionId), null, null, null, true)
    }

    fun openEditor(project: Project, name: String, offset: Int): Editor {
        var editor: Editor? = null
        ApplicationManager.getApplication().invokeAndWait {
            val file = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$name")!!
            editor = FileEditorManager.getInstance(project).openTextEditor(OpenFileDescriptor(project, file, offset), true)
        }
        return editor!!
    }

    /** Asks for [count] completions at the caret, as the editor does, one after the other. */
    fun useCompletions(editor: Editor, count: Int) {
        val service = CopilotCompletionService.getInstance()
        repeat(count) {
            val request = ReadAction.compute<_, RuntimeException> {
                service.createRequest(editor, editor.caretModel.offset, CompletionType.GhostText)
            }!!
            service.fetchCompletions(request, false).blockingGet(10_000)
        }
    }

    val ideaLog: File get() = File(PathManager.getLogPath(), "idea.log")

    /** The length of idea.log now, to read only what is written after it. */
    fun logMark(): Long = ideaLog.takeIf { it.exists() }?.length() ?: 0

    fun logSince(mark: Long): String = ideaLog.takeIf { it.exists() }?.readText()?.let { it.substring(minOf(mark.toInt(), it.length)) } ?: ""
}
