/*
 * Exercises ghost-text suggestions as they appear while typing, and then switching completions
 * off. The two tests run in declared order and share the editor stored in the companion. The first
 * test starts the host and opens the file, and the second depends on that editor and on the
 * suggestion still being shown. The second test also reads the log written after a mark to check
 * that the server received the new configuration.
 */
package com.github.cyvotia.editor

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import java.awt.Window
import javax.swing.JLabel
import javax.swing.JTextPane
import javax.swing.JWindow
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** Ghost text while typing, its Got-it tip, and turning completions off. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class CopilotEditorManagerTest {
    companion object {
        /**
         * The text ends at "pr", so typing "i" makes "pri", which the expected suggestion
         * "nt(\"hi\")" completes.
         */
        private const val TEXT = "def hello():\n    print(\"hi\")\n\ndef bye():\n    pr"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()

        lateinit var editor: Editor

        /** Types [text] at the caret as the keyboard does, through the editor's text component. */
        fun type(text: String) = ApplicationManager.getApplication().invokeAndWait {
            (editor.contentComponent as JTextPane).replaceSelection(text)
        }

        /**
         * Inlays are read on the event thread, so the result is carried out through a captured
         * variable. Null means there is no single inline inlay.
         */
        fun inlayText(): String? {
            var text: String? = null
            ApplicationManager.getApplication().invokeAndWait {
                text = editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength)
                    .singleOrNull()?.renderer?.let { (it as CopilotInlayRenderer).lines.joinToString("\n") }
            }
            return text
        }
    }

    @Test
    @Order(1)
    fun `typing shows the continuation as grey ghost text with a Got-it tip`() {
        // The tip is a window beside the suggestion, so the host shows its window here.
        System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
        val project = TestHost.start(mapOf("main.py" to TEXT))
        TestUser.signIn()
        editor = TestUser.openEditor(project, "main.py", TEXT.length)

        type("i")

        TestHost.waitUntil("the suggestion is shown") { inlayText() == "nt(\"hi\")" }
        // Typing must not insert any part of the suggestion, so only the typed "i" is added.
        assertEquals(TEXT + "i", editor.document.text)
        TestHost.waitUntil("the Got-it tip is shown") {
            Window.getWindows().any { w ->
                w is JWindow && w.isVisible && labels(w).any { it.contains("Cyvotia suggestion") && it.contains("Tab") } &&
                    w.graphicsConfiguration.bounds.contains(w.bounds) // all on screen, though placed left of the suggestion
            }
        }
    }

    @Test
    @Order(2)
    fun `turning completions off removes the suggestion, stops new ones and tells the server`() {
        val mark = TestUser.logMark()
        TestUser.run("copilot.disableCopilot")

        TestHost.waitUntil("the suggestion is gone") { inlayText() == null }
        assertFalse(CopilotApplicationSettings.settings().enableCompletions)
        type("n")
        // The absence of a suggestion cannot be waited for, so the test pauses for a fixed second
        // and then checks that nothing appeared.
        Thread.sleep(1000)
        assertEquals(null, inlayText())
        TestUser.run("copilot.logDiagnostics")
        TestHost.waitUntil("the server reports completions off") { TestUser.logSince(mark).contains("- Auto completions: false") }
        assertTrue(TestUser.logSince(mark).contains("Configuration updates received"))
    }

    /**
     * JLabel is itself a Container, so its branch must come first. Otherwise a label would be
     * searched for children and its own text would be missed.
     */
    private fun labels(c: java.awt.Container): List<String> = c.components.flatMap {
        when (it) {
            is JLabel -> listOfNotNull(it.text)
            is java.awt.Container -> labels(it)
            else -> emptyList()
        }
    }
}
