package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.TestUser.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.click
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.ReDoLastRequestAction
import com.github.cyvotia.agent.message.RestoreAction
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import com.github.cyvotia.TestUser.edt

/** Restore to Checkpoint reverts the agent's later change and drops its turn; Redo brings it back. */
class RestoreCheckpointTest {
    companion object {
        private const val CALC_PY = "def add(a, b):\n    return a + b\n"
        private const val DOCUMENTED = "def add(a, b):\n    \"\"\"Return a + b.\"\"\"\n    return a + b\n"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }


    private fun queries(project: Project) = all(project.service<CopilotAgentSessionManager>().component)
        .filterIsInstance<CopilotAgentMessageComponent>().filter { it.message.type == CopilotAgentMessageType.QUERY }

    /** Sends [question] in the Agent mode and accepts the change the agent makes. */
    private fun change(project: Project, question: String, expected: String) {
        val manager = project.service<CopilotAgentSessionManager>()
        TestUser.send(manager.component, question)
        TestHost.waitUntil("the change offered", 30_000) { all(manager.component).any { it is ActionButton && it.isShowing && it.action.templatePresentation.text == "Accept" } }
        // The turn's end records the pending change on the question, so accept only after it.
        TestHost.waitUntil("the turn's end recorded the change", 30_000) { queries(project).last().message.hasRestorableWorkingSet }
        edt { all(manager.component).filterIsInstance<ActionButton>().first { it.isShowing && it.action.templatePresentation.text == "Accept" }.click() }
        TestHost.waitUntil("the change accepted") { text(project) == expected }
    }

    private fun text(project: Project): String =
        FileDocumentManager.getInstance().getDocument(LocalFileSystem.getInstance().findFileByPath("${project.basePath}/calc.py")!!)!!.text

    @Test
    fun `restoring to a checkpoint reverts the later change and drops its turn, and redo brings the turn back`() {
        val project = open(mapOf("calc.py" to CALC_PY))
        change(project, "add a docstring to add in calc.py", DOCUMENTED)
        change(project, "rename add to plus in calc.py", DOCUMENTED.replace("def add", "def plus"))
        TestHost.waitUntil("the second question can be restored to") { queries(project).size == 2 && queries(project)[1].message.hasRestorableWorkingSet }

        Messages.setTestAnswerer { _, _, _ -> 0 } // Restore
        try {
            edt { all(queries(project)[1]).filterIsInstance<ActionButton>().first { it.action is RestoreAction }.click() }
        } finally {
            Messages.setTestAnswerer(null)
        }
        TestHost.waitUntil("the file is back at the checkpoint and the later turn is gone") { text(project) == DOCUMENTED && queries(project).size == 1 }

        click(project, ReDoLastRequestAction::class.java)
        TestHost.waitUntil("the turn is back") { queries(project).map { it.message.stringContent } == listOf("add a docstring to add in calc.py", "rename add to plus in calc.py") }
    }
}
