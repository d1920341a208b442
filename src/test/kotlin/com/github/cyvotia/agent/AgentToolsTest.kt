package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.window.CopilotChatSessionPanel
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.awt.event.KeyEvent
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/** J42–J46: Agent turns that call the plug-in's tools, their confirmations, the working set and the diffs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AgentToolsTest {
    companion object {
        private const val CALC_PY = "def add(a, b):\n    return a + b\n"
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            project = TestHost.start(mapOf("calc.py" to CALC_PY))
            TestUser.run("copilot.chat.open")
            TestUser.signIn()
            TestHost.waitUntil("chat shown") { all(sessions.component).any { it is CopilotAgentInputTextArea } }
            TestHost.waitUntil("Agent mode chosen") {
                val box = all(cards.contents.getValue("AskAndAgent")).filterIsInstance<ChatModeComboBox>().first()
                box.selectedItem = (0 until box.itemCount).map(box::getItemAt).first { it is ChatModeItem.Mode && it.mode.name == "Agent" }
                true
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()

        val sessions get() = project.service<CopilotAgentSessionManager>()
        val cards get() = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")!!.contentManager.contents.first().component as CopilotChatSessionPanel
        fun all(c: Component): List<Component> = listOf(c) + ((c as? Container)?.components?.flatMap(::all) ?: emptyList())
        fun texts(c: Component): String = all(c).filter { it.isShowing }.mapNotNull {
            when (it) {
                is JTextComponent -> it.document.getText(0, it.document.length)
                is JLabel -> it.text
                else -> null
            }
        }.joinToString("\n")
        fun edt(block: () -> Unit) = ApplicationManager.getApplication().invokeAndWait(block)

        /** Types [text] and presses Enter once the input takes it (not while a turn still runs). */
        fun send(text: String) = TestHost.waitUntil("message sent") {
            val input = all(sessions.component).filterIsInstance<CopilotAgentInputTextArea>().first()
            input.text = text
            input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
            input.text.isEmpty()
        }

        fun click(text: String) = edt { all(sessions.component).filterIsInstance<AbstractButton>().last { it.isShowing && it.text == text }.doClick() }
    }

    private val workingSet get() = sessions.currentSessionController.component.inputPanel.workingSetPanel.workingSetViewModel

    @Test
    @Order(1)
    fun `an Agent turn creates the file it was asked for as a pending edit`() {
        send("create hello.py that prints hi")
        TestHost.waitUntil("hello.py pending", 30_000) { workingSet.workingSetFiles.any { it.name == "hello.py" } && workingSet.hasPendingUpdates }
        TestHost.waitUntil("answer shown") { texts(sessions.component).contains("waiting for you to accept") }
        assertTrue(File(project.basePath, "hello.py").exists())
    }

    @Test
    @Order(2)
    fun `run_in_terminal asks first, and Allow runs the command and brings its output back`() {
        send("run echo cyvotia-\$((6*7))")
        TestHost.waitUntil("confirmation card", 30_000) { all(sessions.component).any { it is AbstractButton && it.isShowing && it.text == "Allow" } }
        click("Allow")
        TestHost.waitUntil("output in the answer", 30_000) { texts(sessions.component).contains("cyvotia-42") }
    }
}
