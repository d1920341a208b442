/*
 * Checks that a task delegated from the chat input becomes a coding-agent job, and that the job
 * can be managed from its tool window. Setup makes the project a git working tree with a GitHub
 * origin remote, signs in and opens the chat. The first test confirms the delegation through a
 * stubbed dialog answer, then expects a pull request card and its browser link. The second test
 * relies on that same job to find the pull request row in the jobs tree, list its changed file,
 * open it and cancel it, which is why the order annotation is needed.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.message.codingAgent.CodingAgentMessagePanel
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.ide.BrowserUtil
import com.intellij.idea.StandInHost
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.treeStructure.Tree
import java.awt.Component
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.MenuSelectionManager
import javax.swing.tree.DefaultMutableTreeNode
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.github.cyvotia.TestUser.edt
import com.github.cyvotia.TestUser.all

/** A task delegated from the chat input becomes a coding-agent job listed in its tool window. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CodingAgentTest {
    companion object {
        lateinit var project: Project

        @JvmStatic @BeforeAll
        fun start() {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            project = TestHost.start(mapOf("calc.py" to "def add(a, b):\n    return a + b\n", "main.py" to "print(1)\n"))
            // Files are staged but never committed, and the exit codes are not checked.
            for (args in listOf(listOf("init", "-q"), listOf("remote", "add", "origin", "https://github.com/octo/shop.git"), listOf("add", "."))) {
                ProcessBuilder(listOf("git") + args).directory(File(project.basePath!!)).start().waitFor()
            }
            TestUser.signIn()
            TestUser.run("copilot.chat.open")
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()
    }

    /**
     * Dispatches a synthetic single click at (1, 1) directly to the component, without going
     * through the event queue.
     */
    private fun click(c: Component) = c.dispatchEvent(MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false))

    @Test
    @Order(1)
    fun `the delegate button confirms, sends the task to the coding agent and shows its pull request card`() {
        val session = project.service<CopilotAgentSessionManager>().component
        TestHost.waitUntil("the delegate button is shown") {
            all(session).filterIsInstance<ActionButtonWithText>().any { it.isVisible && it.action.templatePresentation.description == "Delegate to Coding Agent" }
        }
        // Any confirmation shown through Messages is answered Yes. The finally block removes the
        // answerer so that later dialogs are not confirmed automatically.
        Messages.setTestAnswerer { _, _, _ -> Messages.YES }
        try {
            edt {
                all(session).filterIsInstance<CopilotAgentInputTextArea>().first().text = "Add a subtract function to calc.py"
                all(session).filterIsInstance<ActionButtonWithText>().first { it.action.templatePresentation.description == "Delegate to Coding Agent" }.click()
            }
        } finally {
            Messages.setTestAnswerer(null)
        }
        TestHost.waitUntil("the pull request card is shown") { all(session).any { it is CodingAgentMessagePanel } }
        val card = all(session).first { it is CodingAgentMessagePanel }
        // A label with no text adds an empty line instead of failing the join.
        val text = all(card).filterIsInstance<JLabel>().joinToString("\n") { it.text ?: "" }
        assertTrue(text.contains("Add a subtract function to calc.py") && text.contains("calc.py"), text)
        edt { click(all(card).filterIsInstance<JLabel>().first { it.text == "Open in Browser" }) }
        // The link points to pull request 1 of the repository named by the origin remote set up
        // earlier.
        assertEquals("https://github.com/octo/shop/pull/1", BrowserUtil.getBrowsedUrls().last())
    }

    @Test
    @Order(2)
    fun `the jobs tool window lists the job with its changed files, opens it in the browser and cancels it`() {
        val window = ToolWindowManager.getInstance(project).getToolWindow("GitHub Coding Agent Jobs")!!
        edt { window.show() }
        TestHost.waitUntil("the jobs tool window has content") { window.contentManager.contents.isNotEmpty() }
        val tree = all(window.contentManager.contents.first().component).filterIsInstance<Tree>().first()
        // first throws while no pull request row exists yet, which is why the waits below wrap
        // these lookups in runCatching.
        fun prRow(): Int = (0 until tree.rowCount).first { (tree.getPathForRow(it).lastPathComponent as DefaultMutableTreeNode).userObject is GitHubPullRequest }
        fun pr(): GitHubPullRequest = (tree.getPathForRow(prRow()).lastPathComponent as DefaultMutableTreeNode).userObject as GitHubPullRequest
        TestHost.waitUntil("the job is listed") { runCatching { pr().number == 1 }.getOrDefault(false) }
        assertEquals(CopilotWorkingStatus.IN_PROGRESS, pr().copilotWorkStatus)
        edt { tree.expandRow(prRow()) }
        TestHost.waitUntil("its changed files are listed") {
            val node = tree.getPathForRow(prRow()).lastPathComponent as DefaultMutableTreeNode
            // Exactly one child is expected, and it must equal the changed-file entry for calc.py.
            node.childCount == 1 && (node.getChildAt(0) as DefaultMutableTreeNode).userObject == GitHubChangedFile("calc.py")
        }

        fun menuItem(text: String): JMenuItem {
            edt {
                val bounds = tree.getRowBounds(prRow())
                // A right-button press with the popup-trigger flag set, 5 pixels inside the row's
                // bounds, asks the tree for its context menu.
                tree.dispatchEvent(MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, bounds.x + 5, bounds.y + 5, 1, true, MouseEvent.BUTTON3))
            }
            lateinit var item: JMenuItem
            TestHost.waitUntil("the context menu offers $text") {
                // The menu may be in its own window or inside the tree's component hierarchy, so
                // both places are searched.
                val popups = java.awt.Window.getWindows().flatMap { all(it) } + all(tree)
                popups.filterIsInstance<JPopupMenu>().filter { it.isVisible }.flatMap { it.components.toList() }
                    .filterIsInstance<JMenuItem>().firstOrNull { it.text == text }?.also { item = it } != null
            }
            return item
        }
        // Only URLs opened after this count are compared, which leaves out the one opened in the
        // first test.
        val browsed = BrowserUtil.getBrowsedUrls().size
        val open = menuItem("Open in Browser")
        // Clearing the selected path closes the menu, so the next right-click opens a fresh one.
        edt { open.doClick(); MenuSelectionManager.defaultManager().clearSelectedPath() }
        assertEquals(listOf("https://github.com/octo/shop/pull/1"), BrowserUtil.getBrowsedUrls().drop(browsed))
        val mark = TestUser.logMark()
        val cancel = menuItem("Cancel Job")
        edt { cancel.doClick() }
        TestHost.waitUntil("the job is cancelled") { TestUser.logSince(mark).contains("Cancel coding agent job completed successfully") }
        // Runs the window's first title action with an empty data context. The stopped status is
        // expected only after this action has run.
        edt { window.titleActions.first().actionPerformed(AnActionEvent.createFromDataContext("test", null) { null }) }
        TestHost.waitUntil("the job shows as stopped") { runCatching { pr().copilotWorkStatus == CopilotWorkingStatus.ERROR }.getOrDefault(false) }
    }
}
