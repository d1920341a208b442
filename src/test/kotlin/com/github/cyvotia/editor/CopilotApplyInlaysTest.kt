/*
 * Drives the accept actions against one Python file whose last line stops at "pri". The expected
 * suggestion "nt(\"hi\")" completes the print line above it. The editor is opened once for the
 * whole class, and each test calls reset first, so the tests share no document state whatever
 * order they run in. Each test runs an action by its ID, then waits on both the document text and
 * what the single inlay renders.
 */
package com.github.cyvotia.editor

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** A suggestion asked for by hand is accepted whole, word by word and line by line. */
class CopilotApplyInlaysTest {
    companion object {
        /**
         * The text ends mid-word, so the caret at TEXT.length sits right after "pri".
         */
        private const val TEXT = "def hello():\n    print(\"hi\")\n\ndef bye():\n    pri"
        lateinit var editor: Editor

        @JvmStatic
        @BeforeAll
        fun start() {
            val project = TestHost.start(mapOf("main.py" to TEXT))
            TestUser.signIn()
            editor = TestUser.openEditor(project, "main.py", TEXT.length)
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    /**
     * The text has to be restored inside a write command on the event thread. Moving the caret
     * back to the end keeps the completion request anchored where the expected suggestion fits.
     */
    private fun reset() {
        ApplicationManager.getApplication().invokeAndWait {
            com.intellij.openapi.command.WriteCommandAction.runWriteCommandAction(editor.project) {
                editor.document.setText(TEXT)
                editor.caretModel.moveToOffset(TEXT.length)
            }
        }
        TestUser.run("copilot.requestCompletions")
        TestHost.waitUntil("the suggestion is shown") { shown() == "nt(\"hi\")" }
    }

    /**
     * singleOrNull gives null both when there is no inline inlay and when there is more than one,
     * so null here means "no single suggestion". A suggestion of several lines is joined with
     * newlines.
     */
    private fun shown(): String? = editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength)
        .singleOrNull()?.renderer?.let { (it as CopilotInlayRenderer).lines.joinToString("\n") }

    private fun caretAtEnd() = ApplicationManager.getApplication().invokeAndWait {
        assertEquals(editor.document.textLength, editor.caretModel.offset)
    }

    @Test
    fun `Tab inserts the whole suggestion`() {
        reset()
        TestUser.run("copilot.applyInlays")
        TestHost.waitUntil("the suggestion is inserted and gone") { editor.document.text == TEXT + "nt(\"hi\")" && shown() == null }
        caretAtEnd()
    }

    @Test
    fun `next word inserts one word and keeps the rest shown`() {
        reset()
        TestUser.run("copilot.applyInlaysNextWord")
        // Word steps: the first inserts "nt" and leaves "(\"hi\")" shown, and the second inserts
        // "(\"" and leaves "hi\")".
        TestHost.waitUntil("the word is inserted") { editor.document.text == TEXT + "nt" && shown() == "(\"hi\")" }
        TestUser.run("copilot.applyInlaysNextWord")
        TestHost.waitUntil("the next word is inserted") { editor.document.text == TEXT + "nt(\"" && shown() == "hi\")" }
        caretAtEnd()
    }

    @Test
    fun `next line inserts the rest of the line`() {
        reset()
        TestUser.run("copilot.applyInlaysNextLine")
        // The suggestion is one line, so taking the rest of the line leaves nothing shown.
        TestHost.waitUntil("the line is inserted") { editor.document.text == TEXT + "nt(\"hi\")" && shown() == null }
    }
}
