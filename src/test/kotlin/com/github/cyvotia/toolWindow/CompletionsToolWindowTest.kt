package com.github.cyvotia.toolWindow

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.completions.CompletionsConfigurable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.event.MouseEvent
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** The completions tool window lists several completions for the caret and inserts the chosen one. */
class CompletionsToolWindowTest {
    private val text = "def hello():\n    print(\"hi\")\n    print(\"there\")\n\ndef bye():\n    pri"

    @AfterEach
    fun stop() = TestHost.stop()

    @Test
    fun `with the setting on, the window lists the completions at the caret and a double click inserts one`() {
        CopilotApplicationSettings.settings().isCompletionsToolWindowEnabled = true
        val project = TestHost.start(mapOf("main.py" to text))
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "main.py", text.length)
        val window = ToolWindowManager.getInstance(project).getToolWindow(OpenCopilotToolWindowFactory.TOOL_WINDOW_ID)!!
        TestHost.waitUntil("the window is offered") { window.isAvailable }
        ApplicationManager.getApplication().invokeAndWait { window.show() }
        TestHost.waitUntil("the window is for main.py") { window.contentManager.contents.isNotEmpty() }
        val panel = window.contentManager.contents.first().component
        assert(TestUser.all(panel).filterIsInstance<JLabel>().any { it.text == "main.py" })
        ApplicationManager.getApplication().invokeAndWait { TestUser.all(panel).filterIsInstance<JButton>().first { it.text == "Get Completions" }.doClick() }
        @Suppress("UNCHECKED_CAST")
        val list = TestUser.all(panel).filterIsInstance<JList<*>>().first() as JList<Any>
        TestHost.waitUntil("two completions are listed") { list.model.size == 2 && TestUser.all(panel).filterIsInstance<JLabel>().any { it.text == "2 completions" } }
        ApplicationManager.getApplication().invokeAndWait {
            list.selectedIndex = 1
            val cell = list.getCellBounds(1, 1)
            list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 2, false))
        }
        TestHost.waitUntil("the completion is inserted") { editor.document.text.endsWith("\n    print(\"hi\")") }
        assertEquals(text.dropLast(3) + "print(\"hi\")", editor.document.text)
    }

    @Test
    fun `with the setting off, the window is not offered, and it comes and goes with the setting`() {
        CopilotApplicationSettings.settings().isCompletionsToolWindowEnabled = false
        val project = TestHost.start(mapOf("main.py" to text))
        val window = ToolWindowManager.getInstance(project).getToolWindow(OpenCopilotToolWindowFactory.TOOL_WINDOW_ID)!!
        Thread.sleep(500)
        ApplicationManager.getApplication().invokeAndWait { assertFalse(window.isAvailable) }
        // Ticked and unticked on the Completions page while the program runs.
        fun setting(enabled: Boolean) = ApplicationManager.getApplication().invokeAndWait {
            CompletionsConfigurable().apply { reset(); isCompletionsToolWindowEnabled = enabled; apply() }
        }
        setting(true)
        TestHost.waitUntil("the window is offered") { window.isAvailable }
        setting(false)
        TestHost.waitUntil("the window is gone") { !window.isAvailable }
    }
}
