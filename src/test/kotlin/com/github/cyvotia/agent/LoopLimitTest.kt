/*
 * Changes the chat settings through the settings dialog: the auto-approve checkbox is toggled and
 * the tool-call limit set to 1. It then sends a request that runs a command, waits for the
 * continue panel and presses Continue. Finally it waits for calc.py to appear in a showing text
 * component and checks that the session recorded a "Continue" message. The host is stopped once,
 * after all tests.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.TestUser.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.message.contentRender.ContinueConfirmationPanel
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.settings.chat.ChatConfigurable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JTextField
import javax.swing.text.JTextComponent
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import com.github.cyvotia.TestUser.edt

/** Past maxToolCallingLoop the Agent turn asks to continue, and Continue resumes it. */
class LoopLimitTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }


    @Test
    fun `past the tool call limit the turn asks to continue and Continue runs the calls left`() {
        val project = open(mapOf("calc.py" to "def add(a, b):\n    return a + b\n"))
        val manager = project.service<CopilotAgentSessionManager>()
        // Chat settings: tools run without asking, one tool call a turn.
        ApplicationManager.getApplication().invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project, ChatConfigurable::class.java) }
        // The dialog is shown with invokeLater, so this thread keeps polling and captures the
        // dialog through focus once its page is the chat page.
        lateinit var dialog: SettingsDialog
        TestHost.waitUntil("settings shown") { SettingsDialog.findInstanceFromFocus()?.also { dialog = it }?.selectedConfigurable is ChatConfigurable }
        edt {
            val parts = all(dialog.rootPane)
            parts.filterIsInstance<JCheckBox>().first { it.text == ChatConfigurable.Text.TOOL_CONFIRM_AUTO_APPROVE_LABEL }.doClick()
            // Finds the label's index in the tree-walk list. drop(label) then starts the search
            // for a text field at that label, so the first JTextField after it is taken. If the
            // label is missing, indexOfFirst gives -1 and drop throws.
            val label = parts.indexOfFirst { it is JLabel && it.text == ChatConfigurable.Text.MAX_TOOL_CALLING_LOOP_LABEL }
            (parts.drop(label).first { it is JTextField } as JTextField).text = "1"
            // OK is pressed in the same EDT block after both changes.
            parts.filterIsInstance<JButton>().first { it.text == "OK" }.doClick()
        }
        // Waits for the dialog to be disposed before sending, so the turn uses the new settings.
        TestHost.waitUntil("settings closed") { dialog.isDisposed }

        // The command is run without a confirmation card, since auto-approve was toggled above.
        TestUser.send(manager.component, "run ls in the background")
        val panel = { all(manager.component).filterIsInstance<ContinueConfirmationPanel>().firstOrNull() }
        // The panel appears once the turn reaches the limit of 1.
        TestHost.waitUntil("asked to continue", 30_000) { panel() != null }
        edt { all(panel()!!).filterIsInstance<JButton>().first { it.text == "Continue" }.doClick() }
        TestHost.waitUntil("the call left ran", 30_000) {
            // Reads each text component's whole document and counts only showing ones. calc.py is
            // the only file in the project, so the listing contains it.
            all(manager.component).any { it is JTextComponent && it.document.getText(0, it.document.length).contains("calc.py") && it.isShowing }
        }
        // The press of Continue is stored as a message whose content is "Continue".
        assertTrue(manager.currentSession.messages.any { it.stringContent == "Continue" })
    }
}
