/*
 * Opens a project holding calc.py and sends two agent requests for that file, waiting for the
 * document text to show each change in turn. It then clicks a single showing Accept button and
 * checks the accepted text. Because only one Accept is clicked, a final text that holds both the
 * docstring and the rename shows that the later change stood in for the earlier pending one. The
 * host is stopped once, after all tests.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.TestUser.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The agent's changes open new diffs (isFromAgent): a later change of a file with a pending one takes its place. */
class AgentDiffTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `a second agent change to a file whose first change is pending takes the place of the diff shown`() {
        val documented = "def add(a, b):\n    \"\"\"Return a + b.\"\"\"\n    return a + b\n"
        val project = open(mapOf("calc.py" to "def add(a, b):\n    return a + b\n"))
        val session = project.service<CopilotAgentSessionManager>().component
        // A lambda, so that every poll reads the document again. The two !! throw if calc.py or
        // its document cannot be found.
        val text = { FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath("${project.basePath}/calc.py")!!)!!.text }
        TestUser.send(session, "add a docstring to add in calc.py")
        TestHost.waitUntil("the first change shown", 30_000) { text() == documented }
        TestUser.send(session, "rename add to plus in calc.py")
        TestHost.waitUntil("the second change shown in its place", 30_000) { text().contains("def plus") }
        // Waits for the turn to end before clicking, so the Accept button looked for is the one
        // left after both changes.
        TestUser.awaitTurnEnd()
        ApplicationManager.getApplication().invokeAndWait {
            // isShowing skips buttons in hidden panels. first throws if no showing Accept button
            // exists.
            all(session).filterIsInstance<ActionButton>().first { it.isShowing && it.action.templatePresentation.text == "Accept" }.click()
        }
        // The expected text is the docstring version with def add renamed, so its first line
        // becomes "def plus(a, b):".
        TestHost.waitUntil("the second change accepted") { text() == documented.replace("def add", "def plus") }
    }
}
