/*
 * Writes a custom mode file whose front matter declares one hand-off, selects that mode and asks a
 * question. It then clicks the hand-off button and checks that the newest query carries the
 * hand-off prompt and the Ask mode, and that the current mode switched to Ask. The host is stopped
 * once, after all tests.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.answers
import com.github.cyvotia.agent.SessionHistoryTest.Companion.ask
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.ChatSuggestNextPanel
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import javax.swing.JButton
import javax.swing.JLabel
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The hand-off buttons of a custom mode send the follow-up turn in the target mode. */
class HandoffTest {
    companion object {
        /**
         * The front matter sits between the --- lines. The label is the button text clicked below,
         * agent names the target mode, and prompt is the query text expected afterwards.
         */
        private const val PLANNER = "---\ndescription: Plans changes\nhandoffs:\n  - label: Explain the plan\n    agent: Ask\n" +
            "    prompt: What does add return?\n    send: true\n---\nYou plan changes.\n"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `the hand-off button switches to its mode and sends its prompt`() {
        val project = open(mapOf("main.py" to "def add(a, b):\n    return a + b\n", ".github/agents/planner.agent.md" to PLANNER))
        val manager = project.service<CopilotAgentSessionManager>()
        // Waits for the mode service to list planner before the combo is searched for it.
        TestHost.waitUntil("planner mode listed") { project.service<ChatModeService>().chatModes.value.any { it.name == "planner" } }
        ApplicationManager.getApplication().invokeAndWait {
            val box = all(manager.component).filterIsInstance<ChatModeComboBox>().first()
            // The popup event is fired before the items are read, as it would be when a user opens
            // the list.
            box.firePopupMenuWillBecomeVisible()
            box.selectedItem = (0 until box.itemCount).map(box::getItemAt).first { it is ChatModeItem.Mode && it.mode.name == "planner" }
        }
        ask(project, "Plan a subtract function")

        val panel = { all(manager.component).filterIsInstance<ChatSuggestNextPanel>().first() }
        // The heading names the mode the hand-offs come from, here planner.
        TestHost.waitUntil("hand-offs offered") { panel().isVisible && all(panel()).any { it is JLabel && it.text == "PROCEED FROM planner" } }
        // The answer count is taken before the click, so the wait below ends only once the
        // follow-up is answered.
        val count = answers(manager.component)
        // single throws unless exactly one button has this label.
        ApplicationManager.getApplication().invokeAndWait { all(panel()).filterIsInstance<JButton>().single { it.text == "Explain the plan" }.doClick() }

        TestHost.waitUntil("the follow-up is answered") { answers(manager.component) > count }
        val followUp = manager.currentSession.messages.last { it.type == CopilotAgentMessageType.QUERY }
        // Pairs let one assertion compare the query's text and its mode together.
        assertEquals("What does add return?" to "Ask", followUp.stringContent to followUp.chatMode)
        // The mode service must also report Ask afterwards, not only the query.
        assertEquals("Ask", project.service<ChatModeService>().currentMode.value.name)
    }
}
