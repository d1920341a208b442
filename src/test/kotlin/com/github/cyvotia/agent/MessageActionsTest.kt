/*
 * Opens a project, switches to Ask mode and asks two questions. On the first answer it copies the
 * text and rates it helpful. It then moves focus between the queries with PageUp and PageDown and
 * deletes the first turn. Finally it stops the host and opens the same folder again to check that
 * only the second turn is shown. The helpers find message components by walking the component tree
 * and click action buttons by action class.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.TestUser.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.ask
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.message.CopilotAgentMessageComponent
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.actions.CopyMessageContentsAction
import com.github.cyvotia.agent.message.actions.DeleteMessageAction
import com.github.cyvotia.agent.rating.HelpfulAction
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import java.awt.KeyboardFocusManager
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyEvent
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** Copy, rate, page through and delete the turns of a chat. */
class MessageActionsTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    /**
     * Returned in tree-walk order, so first and last follow the order in which the components
     * appear.
     */
    private fun messages(project: Project) =
        all(project.service<CopilotAgentSessionManager>().component).filterIsInstance<CopilotAgentMessageComponent>()

    /**
     * Keeps only query messages and maps them to their text, which is what the deletion checks
     * compare.
     */
    private fun questions(project: Project) =
        messages(project).filter { it.message.type == CopilotAgentMessageType.QUERY }.map { it.message.stringContent }

    /**
     * Picks the first button whose action is an instance of the given class. first throws if there
     * is none.
     */
    private fun clickOn(message: CopilotAgentMessageComponent, action: Class<*>) = ApplicationManager.getApplication().invokeAndWait {
        all(message).filterIsInstance<ActionButton>().first { action.isInstance(it.action) }.click()
    }

    /**
     * Sends a key press with no modifiers and an undefined key character.
     */
    private fun press(project: Project, key: Int) = ApplicationManager.getApplication().invokeAndWait {
        // If no message component holds focus, the key goes to the last message.
        val target = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner as? CopilotAgentMessageComponent ?: messages(project).last()
        target.dispatchEvent(KeyEvent(target, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, key, KeyEvent.CHAR_UNDEFINED))
    }

    /**
     * Null when focus is not on a message component, so the waits below keep polling.
     */
    private fun focusedQuery(): String? =
        (KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner as? CopilotAgentMessageComponent)?.message?.stringContent

    @Test
    fun `a turn is copied, rated, paged to and deleted for good`() {
        // A var, because it is reassigned to the project opened again at the end.
        var project = open(mapOf("main.py" to "def hello():\n    print(\"hi\")\n\ndef add(a, b):\n    return a + b\n"))
        ApplicationManager.getApplication().invokeAndWait {
            val box = all(project.service<CopilotAgentSessionManager>().component).filterIsInstance<ChatModeComboBox>().first()
            // The popup event is fired before the items are read, as in the other mode-picking
            // tests.
            box.firePopupMenuWillBecomeVisible()
            box.selectedItem = (0 until box.itemCount).map(box::getItemAt).first { it is ChatModeItem.Mode && it.mode.name == "Ask" }
        }
        // Waits for the mode service to report Ask before any question is asked.
        TestHost.waitUntil("Ask mode on") { project.service<ChatModeService>().currentMode.value.name == "Ask" }
        TestUser.openEditor(project, "main.py", 0)
        ask(project, "What does add return?")
        ask(project, "What does hello print?")

        val firstAnswer = messages(project).first { it.message.type == CopilotAgentMessageType.RESPONSE }
        clickOn(firstAnswer, CopyMessageContentsAction::class.java)
        // The copied text must contain the code the first answer shows.
        assertTrue(CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)!!.contains("return a + b"))

        // The same mark serves both the rating check and the deletion check below.
        val mark = TestUser.logMark()
        clickOn(firstAnswer, HelpfulAction::class.java)
        // The log line names the answer's turnId, so the rating is tied to that exact turn.
        TestHost.waitUntil("the server keeps the rating") { TestUser.logSince(mark).contains("turn ${firstAnswer.message.turnId} rated helpful") }

        // Each wait checks which query holds focus after the key press.
        press(project, KeyEvent.VK_PAGE_UP)
        TestHost.waitUntil("PageUp reaches the first question") { focusedQuery() == "What does add return?" }
        press(project, KeyEvent.VK_PAGE_DOWN)
        TestHost.waitUntil("PageDown reaches the second question") { focusedQuery() == "What does hello print?" }

        // The delete button of the first query is clicked. The wait below expects only the second
        // question to remain.
        clickOn(messages(project).first { it.message.type == CopilotAgentMessageType.QUERY }, DeleteMessageAction::class.java)
        TestHost.waitUntil("the turn is gone") { questions(project) == listOf("What does hello print?") }
        TestHost.waitUntil("the server deleted the turn") { TestUser.logSince(mark).contains("turn ${firstAnswer.message.turnId} deleted") }


        // The host is stopped first, then the same folder is opened, so the turns shown afterwards
        // are read back from what was stored.
        TestHost.stop()
        project = open(folder = Path.of(project.basePath!!))
        TestHost.waitUntil("the session is shown again") { questions(project).isNotEmpty() }
        // Only the second question appears after reopening, so the deleted turn stayed gone.
        assertEquals(listOf("What does hello print?"), questions(project))
    }
}
