package com.github.cyvotia

import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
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
import javax.swing.text.JTextComponent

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

    /** Signs in after the server lost its sign-in; that sign-in rebuilds the session's controller, which takes what comes next. */
    fun signInAgain(sessions: CopilotAgentSessionManager) {
        val before = sessions.currentSessionController
        signIn()
        TestHost.waitUntil("the session's controller rebuilt") { sessions.currentSessionController !== before }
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

    /** Asks for [count] completions at the caret, as the editor does, one after the other; answers the texts of the last. */
    fun useCompletions(editor: Editor, count: Int): List<String> {
        val service = CopilotCompletionService.getInstance()
        var texts = emptyList<String>()
        repeat(count) {
            val request = ReadAction.compute<_, RuntimeException> {
                service.createRequest(editor, editor.caretModel.offset, CompletionType.GhostText)
            }!!
            texts = service.fetchCompletions(request, false).blockingGet(10_000)!!.completions.map { it.text }
        }
        return texts
    }

    /** Runs the action named [text] of the editor's "GitHub Copilot" context menu, as choosing it there does. */
    fun runFromEditorMenu(editor: Editor, text: String) = ApplicationManager.getApplication().invokeAndWait {
        val manager = ActionManager.getInstance()
        val menu = (manager.getAction("EditorPopupMenu") as com.intellij.openapi.actionSystem.DefaultActionGroup).childActionsOrStubs
            .filterIsInstance<com.intellij.openapi.actionSystem.DefaultActionGroup>().first { it.templatePresentation.text == "GitHub Copilot" }
        val action = menu.childActionsOrStubs.first { it.templatePresentation.text == text }
        manager.tryToExecute(action, null, editor.contentComponent, "EditorPopup", true)
    }

    /** Presses [keyCode] in [component], as the keyboard does: the shortcut dispatcher runs the bound action. */
    fun press(component: java.awt.Component, keyCode: Int, modifiers: Int = 0) = ApplicationManager.getApplication().invokeAndWait {
        component.dispatchEvent(java.awt.event.KeyEvent(component, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, java.awt.event.KeyEvent.CHAR_UNDEFINED))
    }

    /** Types [text] in [component] key by key, as the keyboard does (a selection is typed over). */
    fun type(component: java.awt.Component, text: String) = text.forEach { c ->
        edt {
            component.dispatchEvent(java.awt.event.KeyEvent(component, java.awt.event.KeyEvent.KEY_PRESSED, 0, 0, java.awt.event.KeyEvent.getExtendedKeyCodeForChar(c.code), c))
            component.dispatchEvent(java.awt.event.KeyEvent(component, java.awt.event.KeyEvent.KEY_TYPED, 0, 0, java.awt.event.KeyEvent.VK_UNDEFINED, c))
        }
    }

    /** Clicks the item [text] of the popup (list or menu) that is shown, as a mouse click on its row does. */
    fun choose(text: String) {
        var list: javax.swing.JList<Any>? = null
        var item: javax.swing.JMenuItem? = null
        TestHost.waitUntil("a popup lists $text") {
            item = javax.swing.MenuSelectionManager.defaultManager().selectedPath.filterIsInstance<javax.swing.JPopupMenu>()
                .flatMap { it.components.toList() }.filterIsInstance<javax.swing.JMenuItem>().firstOrNull { it.text == text }
            list = java.awt.Window.getWindows().filter { it.isShowing }.flatMap { all(it) }.filterIsInstance<javax.swing.JList<Any>>()
                .firstOrNull { l -> (0 until l.model.size).any { rowText(l, it) == text } }
            item != null || list != null
        }
        ApplicationManager.getApplication().invokeAndWait {
            item?.let { return@invokeAndWait it.doClick() }
            val l = list!!
            val index = (0 until l.model.size).first { rowText(l, it) == text }
            val row = l.getCellBounds(index, index).let { java.awt.Point(it.x + 2, it.y + 2) }
            listOf(java.awt.event.MouseEvent.MOUSE_MOVED, java.awt.event.MouseEvent.MOUSE_RELEASED).forEach {
                l.dispatchEvent(java.awt.event.MouseEvent(l, it, System.currentTimeMillis(), 0, row.x, row.y, if (it == java.awt.event.MouseEvent.MOUSE_MOVED) 0 else 1, false))
            }
        }
    }

    private fun rowText(list: javax.swing.JList<Any>, index: Int): String? =
        all(list.cellRenderer.getListCellRendererComponent(list, list.model.getElementAt(index), index, false, false))
            .filterIsInstance<javax.swing.JLabel>().lastOrNull()?.text

    fun all(c: java.awt.Component): List<java.awt.Component> =
        listOf(c) + ((c as? java.awt.Container)?.components?.flatMap(::all) ?: emptyList())

    fun edt(block: () -> Unit) = ApplicationManager.getApplication().invokeAndWait(block)

    /** The language server processes the program runs. */
    fun languageServers(): List<ProcessHandle> =
        ProcessHandle.current().descendants().filter { it.info().commandLine().orElse("").contains("language-server.js") }.toList()

    /** Kills the language server and waits for the one started again, which knows no sign-in: the tests' server keeps it in memory only (COPILOT_LS_STATE_DIR=:memory:). */
    fun killLanguageServer() {
        val killed = languageServers().single()
        killed.destroyForcibly()
        TestHost.waitUntil("the server started again", 30_000) { languageServers().any { it.pid() != killed.pid() } && !killed.isAlive }
        GitHubService.getInstance().refreshStatus()
    }

    /** The text of the showing text components and labels inside [c], a line each. */
    fun texts(c: java.awt.Component): String = all(c).filter { it.isShowing }.mapNotNull {
        when (it) {
            is JTextComponent -> it.document.getText(0, it.document.length)
            is javax.swing.JLabel -> it.text
            else -> null
        }
    }.joinToString("\n")

    /** Waits as a user does until the plug-in has handled the last turn's end, which it does a server round trip after it. */
    fun awaitTurnEnd() {
        Thread.sleep(1000)
        CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand()).blockingGet(10_000)
    }

    /** Once the last turn has ended, types [text] in the chat input of [panel] (of class [input]) and presses Enter. */
    fun send(panel: java.awt.Component, text: String, input: Class<out JTextComponent> = CopilotAgentInputTextArea::class.java) {
        awaitTurnEnd()
        TestHost.waitUntil("message sent") {
            val area = all(panel).filterIsInstance(input).first()
            area.text = text
            area.dispatchEvent(java.awt.event.KeyEvent(area, java.awt.event.KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, java.awt.event.KeyEvent.VK_ENTER, '\n'))
            area.text.isEmpty()
        }
    }

    val ideaLog: File get() = File(PathManager.getLogPath(), "idea.log")

    /** The length of idea.log now, to read only what is written after it. */
    fun logMark(): Long = ideaLog.takeIf { it.exists() }?.length() ?: 0

    fun logSince(mark: Long): String = ideaLog.takeIf { it.exists() }?.readText()?.let { it.substring(minOf(mark.toInt(), it.length)) } ?: ""
}
