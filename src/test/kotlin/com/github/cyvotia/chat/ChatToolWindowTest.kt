/*
 * Drives the chat tool window through five tests that run in @Order and share one host and
 * project: toggling the window, signing in, switching modes, asking a question, and asking again
 * after the language server process is killed. Each test builds on the state the earlier ones
 * leave. The last test expects the question from test 4 to count as turn 1, so its own answer
 * reports turn 2. The helpers look up the window, its cards and the inputs afresh on each call
 * instead of keeping them.
 */
package com.github.cyvotia.chat

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.message.codeblock.CodeBlockPanel
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.precondition.ChatPreconditionStatus
import com.github.cyvotia.chat.precondition.ChatPreconditionsService
import com.github.cyvotia.chat.window.CopilotChatSessionPanel
import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.event.KeyEvent
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.github.cyvotia.TestUser.all

/** The chat tool window from opening it to answered Ask turns, before and after a server restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatToolWindowTest {
    companion object {
        private const val MAIN_PY = "def hello():\n    print(\"hi\")\n\ndef add(a, b):\n    return a + b\n"
        /**
         * Front matter of a custom agent file; test 3 expects its description and its tools list
         * on the mode that the mode box lists as reviewer.
         */
        private const val REVIEWER = "---\ndescription: Reviews code for bugs\ntools: ['codebase']\n---\nYou are a careful reviewer.\n"
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun start() {
            // With the window shown, popups are real windows, so Enter reaches the input's own binding.
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            // The map gives workspace-relative paths and their contents; the file under
            // .github/agents is what makes the reviewer mode that test 3 looks for.
            project = TestHost.start(mapOf("main.py" to MAIN_PY, ".github/agents/reviewer.agent.md" to REVIEWER))
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    /**
     * Looked up by its id on each access; the !! fails the test at once if no window with that id
     * is registered.
     */
    private val toolWindow: ToolWindow get() = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")!!
    /**
     * Read again on each access, because the component inside the AskAndAgent card is replaced
     * after sign-in.
     */
    private val cards: CopilotChatSessionPanel
        get() = toolWindow.contentManager.contents.first().component as CopilotChatSessionPanel

    /**
     * Collects the text of every text component and label under c, one per line and in the order
     * all yields them, so a test can search an answer without knowing how the panel is built.
     */
    private fun texts(c: Component): String = all(c).mapNotNull {
        when (it) {
            is JTextComponent -> it.document.getText(0, it.document.length)
            is JLabel -> it.text
            else -> null
        }
    }.joinToString("\n")

    private fun modeBox(): ChatModeComboBox = all(cards.contents.getValue("AskAndAgent")).filterIsInstance<ChatModeComboBox>().first()
    /**
     * Runs on the EDT and waits for it, since Swing components are changed there; first throws if
     * the box lists no Mode item with that name.
     */
    private fun select(name: String) = ApplicationManager.getApplication().invokeAndWait {
        val box = modeBox()
        box.selectedItem = (0 until box.itemCount).map(box::getItemAt).first { it is ChatModeItem.Mode && it.mode.name == name }
    }

    @Test
    @Order(1)
    fun `the chat action toggles the tool window with its AskAndAgent and Edit cards`() {
        // The action toggles the window: the first run shows it, the second hides it and the third
        // shows it again, as the assertions check.
        TestUser.run("copilot.chat.open")
        TestHost.waitUntil("chat cards shown") { toolWindow.isVisible && toolWindow.contentManager.contents.isNotEmpty() }
        assertEquals(setOf("AskAndAgent", "Edit"), cards.contents.keys)
        assertEquals("AskAndAgent", cards.currentContentName)
        TestUser.run("copilot.chat.open")
        assertFalse(toolWindow.isVisible)
        TestUser.run("copilot.chat.open")
        assertTrue(toolWindow.isVisible)
    }

    @Test
    @Order(2)
    fun `signing in meets the chat preconditions and the chat replaces the sign-in panel`() {
        val agentPanel = project.service<CopilotAgentSessionManager>().component
        // Before sign-in the session manager's component is nowhere under the cards.
        assertFalse(all(cards).contains(agentPanel))
        var status = ChatPreconditionStatus.UNKNOWN
        // The callback keeps the latest status so the wait below can poll it; UNKNOWN holds until
        // a first status arrives.
        ChatPreconditionsService().subscribeToPreconditions { status = it.status() }
        TestUser.signIn()
        TestHost.waitUntil("preconditions met") { status == ChatPreconditionStatus.OK }
        // === checks that the card holds the very component the session manager owns, not an equal
        // one.
        TestHost.waitUntil("chat shown") { cards.contents["AskAndAgent"] === agentPanel && all(cards).contains(agentPanel) }
    }

    @Test
    @Order(3)
    fun `the mode box lists the built-in and the workspace's custom modes, and Edit shows the Edit card`() {
        // The whole list is awaited in this order, with the three built-in modes first and the
        // workspace's reviewer last.
        TestHost.waitUntil("custom mode listed") {
            val box = modeBox()
            (0 until box.itemCount).mapNotNull { (box.getItemAt(it) as? ChatModeItem.Mode)?.mode?.name } == listOf("Ask", "Edit", "Agent", "reviewer")
        }
        // last() relies on reviewer coming after the built-in modes, as the wait above has just
        // shown.
        val reviewer = project.service<ChatModeService>().chatModes.value.last()
        assertEquals("Reviews code for bugs" to listOf("codebase"), reviewer.description to reviewer.customTools)
        // Choosing Edit shows the Edit card and choosing Ask shows AskAndAgent again; each switch
        // is awaited instead of asserted at once.
        select("Edit")
        TestHost.waitUntil("Edit card shown") { cards.currentContentName == "Edit" }
        select("Ask")
        TestHost.waitUntil("AskAndAgent card shown") { cards.currentContentName == "AskAndAgent" }
    }

    /** Types the question into the shown chat input and presses Enter, which submits (and empties) the input. */
    private fun ask(question: String) = TestHost.waitUntil("Enter submits the input") {
        // Only an input that is showing is used. The whole block is the wait's condition, so
        // setting the text and pressing Enter are repeated each time it returns false.
        val input = all(cards.contents.getValue("AskAndAgent")).filterIsInstance<CopilotAgentInputTextArea>().first { it.isShowing }
        input.text = question
        // A KEY_PRESSED event with no modifiers, sent straight to the input, triggers its Enter
        // binding.
        input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
        input.text.isEmpty()
    }

    @Test
    @Order(4)
    fun `Enter sends the question and the streamed answer quotes the matching lines in a code block`() {
        // Opening main.py at offset 0 gives the question a file for its context.
        TestUser.openEditor(project, "main.py", 0)
        ask("What does add return?")
        val session = project.service<CopilotAgentSessionManager>().component
        TestHost.waitUntil("answer shown") { texts(session).contains("return a + b") }
        val shown = texts(session)
        // The answer must name the file and quote add's header, and must not quote hello's body;
        // shown is the failure message.
        assertTrue(shown.contains("main.py") && shown.contains("def add(a, b):"), shown)
        assertFalse(shown.contains("print(\"hi\")"), shown)
        TestHost.waitUntil("the code block shows the quoted lines") {
            all(session).filterIsInstance<CodeBlockPanel>().any { texts(it).contains("def add(a, b):\n   5      return a + b") }
        }
    }

    @Test
    @Order(5)
    fun `after the language server restarts the session goes on with its conversation`() {
        // Each call asks the running server for diagnostics and waits up to 10 seconds, so every
        // call reads whichever server runs at that moment.
        val report = { CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand()).blockingGet(10_000)!!.report }
        // Takes the number from text such as "(pid 4242)", which gives "4242"; !! fails the test
        // if the report prints no pid.
        val pid = Regex("""\(pid (\d+)\)""").find(report())!!.groupValues[1]
        // get() throws if no process with that id exists any more.
        ProcessHandle.of(pid.toLong()).get().destroyForcibly()
        // While no server answers, report() can throw, and runCatching turns that into false; the
        // wait ends once a report no longer names the killed pid.
        TestHost.waitUntil("a new server runs") { runCatching { "(pid $pid)" !in report() }.getOrDefault(false) }
        // The tests' server keeps its sign-in in memory only, so the user signs in again.
        val manager = project.service<CopilotAgentSessionManager>()
        TestUser.signInAgain(manager)
        // The "- User: " line in the report marks the new server as signed in.
        TestHost.waitUntil("the new server is signed in") { "- User: " in report() }
        ask("What does hello print?")
        val session = manager.component
        // An answer naming turn 2 shows that the restarted server received the turn from test 4,
        // so the conversation carried over.
        TestHost.waitUntil("the answer comes in the same conversation") { texts(session).contains("This is turn 2 of this conversation.") }
    }
}
