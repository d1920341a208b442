/*
 * Follows the server's copy of open documents through the diagnostics report. Each open file has
 * an indented line that starts with its URI and ends with a short SHA-256 of the text the server
 * holds. holds compares that value with the hash of the expected text, so any drift between editor
 * and server is a mismatch. The first test opens, edits and closes main.py through its editor tab.
 * The second changes util.py on disk, renames it, edits it and deletes it, firing a window
 * activation after each disk change so the platform refreshes.
 */
package com.github.cyvotia.lsp

import com.github.cyvotia.TestHost
import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.intellij.idea.StandInHost
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.impl.FileEditorManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Container
import java.awt.event.WindowEvent
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import javax.swing.JButton
import javax.swing.JTabbedPane
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import com.github.cyvotia.TestUser.edt

/** The server's copy of an open document follows the editor and the disk (asked through debug/diagnostics). */
class LSPManagerTest {
    companion object {
        lateinit var project: Project

        @JvmStatic @BeforeAll
        fun start() {
            // The expected texts in the tests are built from these starting contents, so changing
            // them means changing every expected string.
            project = TestHost.start(mapOf("main.py" to "def hello():\n    print(\"hi\")\n", "util.py" to "X = 1\n"))
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()

        fun report(): String =
            CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand()).blockingGet(10_000)!!.report

        fun uri(file: VirtualFile): String = VirtualFileUri.from(file).uri

        /** The server's report line for [uri], or null when the server does not hold it. */
        fun serverCopy(uri: String): String? = report().lines().firstOrNull { it.startsWith("  - $uri ") }

        fun serverCopy(file: VirtualFile): String? = serverCopy(uri(file))

        /**
         * Hex of the SHA-256 of the text's UTF-8 bytes, cut to 16 characters (the first 8 bytes of
         * the digest), and compared with what follows "sha256 " in the report line.
         */
        fun sha(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)

        /**
         * A missing line gives null and so false; the line must end with this hash, not only
         * contain it.
         */
        fun holds(file: VirtualFile, text: String) = serverCopy(file)?.endsWith("sha256 ${sha(text)}") == true

        fun file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$name")!!


        /** The user comes back to the program's window, which refreshes the file system as the platform does. */
        fun activateWindow() = edt {
            // Calls each window listener directly with an activation event instead of moving
            // focus, so it also works without a real focused window.
            val frame = StandInHost.getFrame(project)!!
            frame.windowListeners.forEach { it.windowActivated(WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED)) }
        }
    }

    @Test
    fun `opening, editing and closing a file keeps the server's copy in step`() {
        val main = file("main.py")
        edt { FileEditorManager.getInstance(project).openFile(main, true) }
        val document = FileDocumentManager.getInstance().getDocument(main)!!
        // The focused URI check shows that the editor selection reached the server too, not only
        // the open document.
        TestHost.waitUntil("the server holds main.py, focused") { holds(main, document.text) && "- Focused: ${uri(main)}" in report() }

        edt {
            WriteCommandAction.runWriteCommandAction(project) {
                // Applied in order in one command: the append gives "def hello():\n
                // print(\"hi\")\n\nhello()\n". Offsets 4 to 9 ("hello") then become "greet", and
                // deleting 0 to 4 drops "def ", leaving the text expected below.
                document.insertString(document.textLength, "\nhello()\n")
                document.replaceString(4, 9, "greet")
                document.deleteString(0, 4)
            }
        }
        TestHost.waitUntil("the server follows the edits") { holds(main, "greet():\n    print(\"hi\")\n\nhello()\n") }

        edt { // the close button of main.py's editor tab
            // Finds the tab by its title and clicks the only button in its tab component, so the
            // close goes through the same path as a user's click.
            val tabs = FileEditorManagerImpl.forProject(project).component as JTabbedPane
            (tabs.getTabComponentAt(tabs.indexOfTab("main.py")) as Container).components.filterIsInstance<JButton>().single().doClick()
        }
        TestHost.waitUntil("the server drops main.py") { serverCopy(main) == null }
    }

    @Test
    fun `changes on disk, a rename and a deletion reach the server`() {
        val util = file("util.py")
        edt { FileEditorManager.getInstance(project).openFile(util, true) }
        TestHost.waitUntil("the server holds util.py, focused") { holds(util, "X = 1\n") && "- Focused: ${uri(util)}" in report() }

        // Writes past the editor and the virtual file system; the server can only get the new text
        // after the refresh that activateWindow triggers.
        Files.writeString(Path.of(util.path), "X = 2\nY = 3\n")
        activateWindow()
        TestHost.waitUntil("the server has the text from disk") { holds(util, "X = 2\nY = 3\n") }

        val oldUri = uri(util)
        // Renaming the VirtualFile keeps the same object, so later calls to uri(util) give the URI
        // for renamed.py.
        edt { WriteCommandAction.runWriteCommandAction(project) { util.rename(this, "renamed.py") } }
        TestHost.waitUntil("the server holds the file under its new name only") {
            // The old URI must be gone, not kept beside the new one.
            uri(util).endsWith("/renamed.py") && holds(util, "X = 2\nY = 3\n") && serverCopy(oldUri) == null
        }
        // Typing in the editor of the renamed file still reaches the server.
        edt {
            val document = FileEditorManager.getInstance(project).selectedTextEditor!!.document
            WriteCommandAction.runWriteCommandAction(project) { document.insertString(0, "Z = 0\n") }
        }
        TestHost.waitUntil("the server follows the edit of the renamed file") { holds(util, "Z = 0\nX = 2\nY = 3\n") }

        Files.delete(Path.of(util.path))
        activateWindow()
        // Checks that no line of the report names the file at all.
        TestHost.waitUntil("the server drops the deleted file") { "renamed.py" !in report() }
    }
}
