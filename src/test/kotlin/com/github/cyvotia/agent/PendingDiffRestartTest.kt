package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.TestUser.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import java.awt.Window
import javax.swing.AbstractButton
import com.github.cyvotia.diff.DiffService
import com.github.cyvotia.diff.DiffToolbarComponent
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Path
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** A diff the agent proposed is still pending after a restart and can be accepted then. */
class PendingDiffRestartTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    private fun calc(project: Project) = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/calc.py")!!

    @Test
    fun `a pending diff survives a restart and is accepted after it`() {
        var project = open(mapOf("calc.py" to "def add(a, b):\n    return a + b\n"))
        TestUser.send(project.service<CopilotAgentSessionManager>().component, "add a docstring to add in calc.py")
        TestHost.waitUntil("the diff shown", 30_000) { DiffService.getInstance(project).hasPendingDiff(calc(project)) }
        TestUser.awaitTurnEnd()

        TestHost.stopProcess()
        project = open(folder = Path.of(project.basePath!!))
        TestHost.waitUntil("the diff restored") { DiffService.getInstance(project).hasPendingDiff(calc(project)) }
        TestHost.waitUntil("Accept All clicked in the editor's diff toolbar") {
            Window.getWindows().flatMap(::all).filterIsInstance<DiffToolbarComponent>().filter { it.isShowing }.flatMap(::all)
                .filterIsInstance<AbstractButton>().firstOrNull { it.text == "Accept All" }?.doClick() != null
        }
        TestHost.waitUntil("accepted") { !DiffService.getInstance(project).hasPendingDiff(calc(project)) }
        assertEquals("def add(a, b):\n    \"\"\"Return a + b.\"\"\"\n    return a + b\n", FileDocumentManager.getInstance().getDocument(calc(project))!!.text)
    }
}
