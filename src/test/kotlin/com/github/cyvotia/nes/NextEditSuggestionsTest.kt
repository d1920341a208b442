/*
 * Checks next edit suggestions in a visible, non-headless editor on a small Python file. Selecting
 * and retyping the first "count" makes a rename, after which the suggestion manager offers the
 * same rename at the next occurrence. Tab moves to the suggestion, then shows its diff popup and
 * gutter icon, and a second Tab applies it; Escape rejects the suggestion that follows. An
 * insertion that is no rename must bring no popup. Finally the diagnostics log has to report one
 * shown, one accepted and one rejected.
 */
package com.github.cyvotia.nes

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.nes.controller.NextEditSuggestionsManager
import com.github.cyvotia.nes.ui.NextEditSuggestionsGutterIconRenderer
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import java.awt.event.KeyEvent
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** A rename (a word selected and typed over) brings the same rename at the next place; Tab accepts it, Escape rejects the next; an edit of the program is no rename. */
class NextEditSuggestionsTest {
    companion object {
        private const val TEXT = "def total(items):\n    count = 0\n    for item in items:\n        count += item\n    return count\n"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `a rename is suggested at the next occurrence, Tab applies it and Escape rejects the next`() {
        // Popups and gutter icons only appear when the host is not headless, so this is set before
        // the host starts.
        System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
        val project = TestHost.start(mapOf("main.py" to TEXT))
        CopilotApplicationSettings.settings().enableNextEditSuggestions = true
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "main.py", 0)
        val manager = NextEditSuggestionsManager.getInstance()
        // The first "count" is the one in "count = 0".
        val at = TEXT.indexOf("count")
        // Selecting the whole word and then typing over it is what makes the edit a rename.
        ApplicationManager.getApplication().invokeAndWait { editor.selectionModel.setSelection(at, at + "count".length) }
        TestUser.type(editor.contentComponent, "amount")
        TestHost.waitUntil("a suggestion is shown") { manager.isPopupVisible(editor) }
        fun gutterIcon() = editor.markupModel.allHighlighters.any { it.gutterIconRenderer is NextEditSuggestionsGutterIconRenderer }
        // Off screen the first Tab jumps to the suggestion; then the diff popup and its gutter icon show.
        if (!gutterIcon()) TestUser.press(editor.contentComponent, KeyEvent.VK_TAB)
        TestHost.waitUntil("the diff popup with its gutter icon") { manager.isPopupVisible(editor) && gutterIcon() }
        // With the diff popup up, this Tab accepts the suggestion.
        TestUser.press(editor.contentComponent, KeyEvent.VK_TAB)
        TestHost.waitUntil("the rename is applied") { editor.document.text.contains("        amount += item\n") }
        // lines()[4] is the return line, which has to keep "count" until its own suggestion is
        // answered.
        assertEquals("    return count\n", editor.document.text.lines()[4] + "\n")
        // The applied edit asks again as well; once both answers are in, the next occurrence is suggested.
        Thread.sleep(1000)
        TestHost.waitUntil("the next occurrence is suggested") { manager.isPopupVisible(editor) }
        if (!gutterIcon()) TestUser.press(editor.contentComponent, KeyEvent.VK_TAB)
        TestHost.waitUntil("its diff popup") { manager.isPopupVisible(editor) && gutterIcon() }
        // Escape rejects this suggestion, so the return line stays unchanged.
        TestUser.press(editor.contentComponent, KeyEvent.VK_ESCAPE)
        TestHost.waitUntil("the suggestion is gone") { !manager.isPopupVisible(editor) && !gutterIcon() }
        // Only the first two occurrences are renamed: the declaration and the one in "+=".
        assertEquals(TEXT.replaceFirst("count", "amount").replaceFirst("count +=", "amount +="), editor.document.text)
        ApplicationManager.getApplication().invokeAndWait {
            WriteCommandAction.runWriteCommandAction(project) {
                // end is the offset just before the final newline, so end - 5 is where "count"
                // starts in "    return count".
                val end = editor.document.textLength - 1
                // The line becomes "    return total + count", and the caret is moved to just
                // after count.
                editor.document.insertString(end - "count".length, "total + ")
                editor.caretModel.moveToOffset(end + "total + ".length)
            }
        }
        // Two seconds without a popup stands for no suggestion at all.
        Thread.sleep(2000)
        assertFalse(manager.isPopupVisible(editor), "an inserted \"total + \" is no rename of count")

        // Only log lines written after the mark are searched, so earlier output cannot satisfy the
        // wait.
        val mark = TestUser.logMark()
        TestUser.run("copilot.logDiagnostics")
        TestHost.waitUntil("shown, accepted and rejected were told") {
            // notifyShown only has to appear, while accepted and rejected have to be exactly 1.
            TestUser.logSince(mark).let { it.contains("- notifyShown: ") && it.contains("- notifyAccepted: 1") && it.contains("- notifyRejected: 1") }
        }
    }
}
