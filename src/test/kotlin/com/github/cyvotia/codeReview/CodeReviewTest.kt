/*
 * Exercises the code review of an editor selection in four ordered tests on one host. The host is
 * started on main.py, signed in, and has that file open. A review is started from the context menu
 * or the intention and shows one comment component at a time, labelled "(i of n)". Each comment's
 * buttons and toolbar actions move to another comment, apply its change or discard it. Before
 * reviewing again the tests reset the document to a known text, and they rely on the review
 * finding two comments in MAIN_PY and four in the span and scale code.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.intellij.ide.ui.UISettings
import com.intellij.ide.ui.UISettingsListener
import com.intellij.idea.StandInHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.notification.NotificationsManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextPane
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** The selection is reviewed (context menu, intention) into comment inlays with their suggested changes, which are navigated, applied and discarded. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CodeReviewTest {
    companion object {
        private const val MAIN_PY = "def hello():\n    print(\"hi\")\n\ndef add(a, b):\n    unused = a * 2\n    a + b\n"
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            project = TestHost.start(mapOf("main.py" to MAIN_PY))
            TestUser.signIn()
            TestUser.openEditor(project, "main.py", 0)
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    // Showing a comment reopens its file, so the editor is looked up each time.
    private val editor: Editor get() = FileEditorManager.getInstance(project).selectedTextEditor!!
    /**
     * Every review comment component currently placed in the editor's content.
     */
    private fun comments() = TestUser.all(editor.contentComponent).filterIsInstance<InlineCodeReviewComponent>()
    /**
     * Maps each comment's position label, the first label starting with "(" such as "(1 of 2)", to
     * its message; first throws if a comment has no such label.
     */
    private fun shown(): Map<String, String> = comments().associate { c ->
        TestUser.all(c).filterIsInstance<JLabel>().first { it.text?.startsWith("(") == true }.text to c.comment.message
    }
    /**
     * Clicks, on the EDT, the button with exactly this text in the given comment, by default the
     * first comment found.
     */
    private fun click(text: String, which: InlineCodeReviewComponent = comments().first()) = ApplicationManager.getApplication().invokeAndWait {
        TestUser.all(which).filterIsInstance<JButton>().first { it.text == text }.doClick()
    }
    private fun clickAction(text: String) = ApplicationManager.getApplication().invokeAndWait {
        // Toolbar buttons have no text of their own, so they are matched by their action's
        // template text.
        TestUser.all(comments().first()).filterIsInstance<ActionButton>().first { it.action.templatePresentation.text == text }.click()
    }
    /**
     * Selects from the given offset, by default the start of def add, to the end of the document,
     * then reviews from the intention or the context menu; it returns once any comment shows.
     */
    private fun review(fromIntention: Boolean = false, from: Int = MAIN_PY.indexOf("def add")) {
        ApplicationManager.getApplication().invokeAndWait { editor.selectionModel.setSelection(from, editor.document.textLength) }
        if (fromIntention) {
            TestUser.press(editor.contentComponent, KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK)
            TestUser.choose("Review Selection with Cyvotia")
        } else {
            TestUser.runFromEditorMenu(editor, "Review Selection with Cyvotia")
        }
        TestHost.waitUntil("the review comments are shown") { comments().isNotEmpty() }
    }

    @Test
    @Order(1)
    fun `reviewing the selection shows the first of the comments the review names`() {
        review()
        // single fails unless exactly one notification has this text; the progress offers only
        // Cancel and must expire once the review is done.
        val progress = NotificationsManager.getNotificationsManager().notifications.single { it.content == "Generating code review..." }
        assertEquals(listOf("Cancel"), progress.actions.map { it.templateText })
        TestHost.waitUntil("the progress is gone") { progress.isExpired }
        TestHost.waitUntil("the first of two comments") { shown().keys == setOf("(1 of 2)") }
        val comment = comments().single().comment
        assertEquals(4, comment.range.start.line)
        assert(comment.message.contains("`unused`")) { comment.message }
        // The suggested change removes the unused assignment, and lists only its line.
        val table = TestUser.all(comments().single()).filterIsInstance<JTable>().single()
        // Each row is read over three columns, here line number, sign and line text; ["5", "-", "
        // unused = a * 2"] must be the table's only row.
        assertEquals(listOf(listOf("5", "-", "    unused = a * 2")), (0 until table.rowCount).map { r -> (0 until 3).map { table.getValueAt(r, it) } })
    }

    @Test
    @Order(2)
    fun `next and previous move between the comments, apply fixes the code, discard and discard all drop comments`() {
        TestHost.waitUntil("the first comment is current") { shown().keys.contains("(1 of 2)") }
        clickAction("Next Comment")
        TestHost.waitUntil("the second comment is current") { shown().keys.contains("(2 of 2)") }
        clickAction("Previous Comment")
        TestHost.waitUntil("the first comment is current again") { shown().keys.contains("(1 of 2)") }
        // The comment about unused is found by its message, whichever comment comes first in the
        // list.
        click("Apply and Go to Next", comments().first { it.comment.message.contains("`unused`") })
        // Applying removes the word unused from the text and drops that comment, so one comment is
        // left.
        TestHost.waitUntil("the unused assignment is removed") { !editor.document.text.contains("unused") && comments().size == 1 }
        // The other comment stays below its line.
        assertEquals(editor.document.getLineEndOffset(5), comments().single().getInlayOffset())
        // The last comment turns a + b into a return; the old unused line stays as an empty line,
        // as the expected text shows.
        click("Apply")
        TestHost.waitUntil("the value is returned") { editor.document.text.endsWith("def add(a, b):\n\n    return a + b\n") && comments().isEmpty() }

        ApplicationManager.getApplication().invokeAndWait {
            // The text is restored in a write command on the EDT, so the second review starts from
            // the same code as the first.
            com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) { editor.document.setText(MAIN_PY) }
        }
        review(fromIntention = true)
        TestHost.waitUntil("the first of two comments again") { shown().keys == setOf("(1 of 2)") }
        click("Discard and Go to Next")
        // After the discard the label restarts at "(1 of 1)", and the one comment left is about a
        // + b.
        TestHost.waitUntil("the other comment is left") { shown() == mapOf("(1 of 1)" to comments().single().comment.message) && comments().single().comment.message.contains("`a + b`") }
        clickAction("Discard All Comments")
        TestHost.waitUntil("no comment left") { comments().isEmpty() }
        // Discarding comments leaves the document untouched.
        assertEquals(MAIN_PY, editor.document.text)
    }

    @Test
    @Order(3)
    fun `applying the comments in turn without moving between them fixes each where its code now stands`() {
        // Two functions, each with an unused assignment and a bare expression, which the review
        // turns into four comments.
        val code = "def span(xs):\n    low = min(xs)\n    high = max(xs)\n    spare = 0\n    high - low\n\ndef scale(x, k):\n    extra = k\n    x * k\n"
        ApplicationManager.getApplication().invokeAndWait {
            com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) { editor.document.setText(code) }
        }
        review(from = 0)
        TestHost.waitUntil("the first of four comments") { shown().keys == setOf("(1 of 4)") }
        // left is the number of comments remaining after each click, 3 down to 0; only the last
        // click is a plain Apply, because there is no next comment.
        for (left in 3 downTo 0) {
            click(if (left == 0) "Apply" else "Apply and Go to Next")
            // The label restarts at 1 over the smaller count each time, for example "(1 of 2)"
            // after the second apply.
            TestHost.waitUntil("$left comments left") { if (left == 0) comments().isEmpty() else shown().keys == setOf("(1 of $left)") }
            // The next comment, placed anew after the change, lists its own line and no other.
            val table = TestUser.all(comments().singleOrNull() ?: continue).filterIsInstance<JTable>().single()
            // Column 1 holds the sign, and exactly one "-" row is allowed.
            assertEquals(1, (0 until table.rowCount).count { table.getValueAt(it, 1) == "-" })
        }
        // spare = 0 and extra = k became empty lines and each bare expression became a return,
        // each at the place its code had moved to.
        assertEquals("def span(xs):\n    low = min(xs)\n    high = max(xs)\n\n    return high - low\n\ndef scale(x, k):\n\n    return x * k\n", editor.document.text)
    }

    @Test
    @Order(4)
    fun `a change of the UI settings, as a zoom makes, keeps the comment's text`() {
        ApplicationManager.getApplication().invokeAndWait {
            com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(project) { editor.document.setText(MAIN_PY) }
        }
        review()
        // Joins the text of every text pane in the first comment, read again on each call.
        val text = { TestUser.all(comments().first()).filterIsInstance<JTextPane>().joinToString { it.document.getText(0, it.document.length) } }
        TestHost.waitUntil("the comment's text is shown") { text().contains("unused") }
        ApplicationManager.getApplication().invokeAndWait {
            // Publishing uiSettingsChanged on the application's message bus reaches every
            // listener, as a zoom does.
            ApplicationManager.getApplication().messageBus.syncPublisher(UISettingsListener.TOPIC).uiSettingsChanged(UISettings.getInstance())
        }
        // The refresh runs later on the EDT, so this waits for it.
        ApplicationManager.getApplication().invokeAndWait { }
        assertTrue(text().contains("unused"), text())
    }
}
