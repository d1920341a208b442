/*
 * Checks that the suggestion can be stepped forward and back between alternatives and then
 * dismissed without touching the document. The text has two lines that begin with "print", so
 * after "pri" there are two candidates. "nt_all()" is shown first and "nt(\"hi\")" is the other
 * one.
 */
package com.github.cyvotia.editor

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** Cycling through the alternatives (getCompletionsCycling) and dismissing the suggestion. */
class CopilotCycleInlaysTest {
    companion object {
        private const val TEXT = "def hello():\n    print(\"hi\")\n    print_all()\n\ndef bye():\n    pri"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `cycling shows the other alternative and back, Escape removes it`() {
        val project = TestHost.start(mapOf("main.py" to TEXT))
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "main.py", TEXT.length)
        // Returns null unless exactly one inline inlay exists, and joins the rendered lines with
        // newlines.
        fun shown(): String? = editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength)
            .singleOrNull()?.renderer?.let { (it as CopilotInlayRenderer).lines.joinToString("\n") }

        TestUser.run("copilot.requestCompletions")
        TestHost.waitUntil("the nearest continuation is shown") { shown() == "nt_all()" }
        TestUser.run("copilot.cycleNextInlays")
        TestHost.waitUntil("the next alternative is shown") { shown() == "nt(\"hi\")" }
        TestUser.run("copilot.cyclePrevInlays")
        TestHost.waitUntil("the previous alternative is shown") { shown() == "nt_all()" }

        TestUser.run("copilot.disposeInlays")
        TestHost.waitUntil("the suggestion is gone") { shown() == null }
        // Dismissing must leave the document exactly as it started, with no part of the suggestion
        // inserted.
        kotlin.test.assertEquals(TEXT, editor.document.text)
    }
}
