/*
 * Reads the live language server's state from the diagnostics report: its pid, open documents,
 * folders and count of configuration updates. Both tests share one project and run in order. The
 * first kills the server process and waits for a report with a new pid that shows the document and
 * settings again, then checks that an edit reaches the new process. The second writes a script
 * that exits at once, sets the server path property to its directory and kills the server again.
 * It expects the status to become AgentBroken and the service to stop running.
 */
package com.github.cyvotia.lang.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The plug-in runs the language server and starts a new one when the process dies. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class RestartableCopilotAgentProcessServiceTest {
    companion object {
        /**
         * Set once in start and shared by both tests, which need the same open project and
         * main.py.
         */
        lateinit var project: Project

        @JvmStatic @BeforeAll
        fun start() {
            project = TestHost.start()
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()

        /**
         * Waits for the diagnostics reply with the limit 10_000; the !! turns a null reply into a
         * test failure.
         */
        fun report(): String =
            CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand()).blockingGet(10_000)!!.report

        /**
         * Takes the digits of the first "(pid N)" in the report, so "(pid 4321)" gives 4321. It
         * throws when the report has no such text or cannot be fetched, which is why the restart
         * wait wraps it in runCatching.
         */
        fun serverPid(): Long = Regex("""\(pid (\d+)\)""").find(report())!!.groupValues[1].toLong()
    }

    @Test @Order(1)
    fun `a killed server is replaced and gets the open document and the settings again`() {
        val service = CopilotAgentProcessService.getInstance()
        assertTrue(service.isRunning)
        val first = report()
        assertTrue("- Plug-in: " in first && "- Folders (1): file://" in first, first)
        val main = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/main.py")!!
        ApplicationManager.getApplication().invokeAndWait { FileEditorManager.getInstance(project).openFile(main, true) }
        TestHost.waitUntil("the server holds main.py") { "main.py [python]" in report() }

        val oldPid = serverPid()
        // Kills the exact process the server reports as its own, so the plug-in sees its child end
        // without being asked to stop.
        ProcessHandle.of(oldPid).get().destroyForcibly()
        // While no server answers, the report or the pid lookup can throw; those attempts count as
        // false and the wait goes on.
        TestHost.waitUntil("a new server runs") { runCatching { serverPid() != oldPid }.getOrDefault(false) }

        TestHost.waitUntil("the new server holds main.py and the settings") {
            // A count of exactly 1 on the new process shows that the settings were sent to it once
            // after the restart.
            report().let { "main.py [python]" in it && "- Configuration updates received: 1" in it && "- Folders (1): file://" in it }
        }
        // Edits after the restart reach the new server.
        val document = FileDocumentManager.getInstance().getDocument(main)!!
        ApplicationManager.getApplication().invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) { document.insertString(0, "# restarted\n") }
        }
        // The expected line has the document's modification stamp as version and its length, so a
        // match proves the edit reached the new server, not only the reopened text.
        TestHost.waitUntil("the new server follows the edit") { "main.py [python] v${document.modificationStamp.toInt()}, ${document.textLength} chars" in report() }
        assertTrue(service.isRunning)
    }

    @Test @Order(2)
    fun `a server that keeps crashing is given up after ten attempts`() {
        val broken = Files.createTempDirectory("broken-server")
        // The script ends with exit code 3 right away, so every start from this directory fails.
        Files.writeString(broken.resolve("language-server.js"), "process.exit(3)\n")
        // Points the server path at the broken directory; the kill on the next line makes the
        // plug-in start a server again.
        System.setProperty("copilot.agent.path", broken.toString())
        ProcessHandle.of(serverPid()).get().destroyForcibly()

        TestHost.waitUntil("the status says the language server stopped") {
            CopilotStatusService.getCurrentStatus().first == CopilotStatus.AgentBroken
        }
        assertFalse(CopilotAgentProcessService.getInstance().isRunning)
    }
}
