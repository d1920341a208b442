/*
 * Drives CopilotChatService through ExampleChatClient and reads the outcome from the callbacks the
 * client records and from the Agent session's Swing tree. One host with two Python files and a
 * signed-in user serves the class. The single test depends on its order of steps: a first query
 * completes, a second is stopped while it waits for a command's confirmation, and after sign-out a
 * third fails, so the event list grows to complete, cancel, then an error.
 */
package com.github.cyvotia.api

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.input.StopAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.text.JTextComponent
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Another plug-in (ExampleChatClient) runs a chat query through CopilotChatService. */
class CopilotChatServiceTest {
    companion object {
        lateinit var project: Project

        @JvmStatic @BeforeAll
        fun start() {
            project = TestHost.start(mapOf("calc.py" to "def add(a, b):\n    return a + b\n", "main.py" to "print(1)\n"))
            TestUser.signIn()
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()
    }

    /**
     * Collects the text of a component and of every descendant, depth first and joined by
     * newlines; a text component or label gives its text, anything else an empty string, so a
     * panel holding a label "a" and a field "b", neither with children, gives "a\nb".
     */
    private fun texts(c: Component): String = ((c as? JTextComponent)?.text ?: (c as? JLabel)?.text ?: "") +
        ((c as? Container)?.components?.joinToString("\n") { texts(it) } ?: "")

    @Test
    fun `a query switches to Agent, answers in a new session from the context file, reports a stop, then a failure`() {
        val client = ExampleChatClient(project)
        val calc = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/calc.py")!!
        client.ask("What does add return?", calc)
        // The client appends events under the list's lock, so reads here take the same lock.
        TestHost.waitUntil("the query completed") { synchronized(client.events) { client.events == listOf("complete") } }
        val manager = project.service<CopilotAgentSessionManager>()
        assertEquals("Agent", project.service<ChatModeService>().currentMode.value.id)
        assertEquals(client.sessionId, manager.currentSession.id)
        TestHost.waitUntil("the answer quotes the context file") { texts(manager.component).contains("return a + b") }

        // The Agent turn waits for the command's confirmation; the chat's Stop ends it.
        client.ask("run echo hi", calc)
        TestHost.waitUntil("the command asks to be confirmed", 30_000) { TestUser.all(manager.component).any { it is AbstractButton && it.text == "Allow" } }
        ApplicationManager.getApplication().invokeAndWait {
            TestUser.all(manager.component).filterIsInstance<ActionButton>().first { it.action is StopAction }.click()
        }
        TestHost.waitUntil("the query was cancelled") { synchronized(client.events) { client.events == listOf("complete", "cancel") } }

        TestUser.run("copilot.signOut")
        client.ask("What does add return?", calc)
        TestHost.waitUntil("the query failed") { synchronized(client.events) { client.events.size == 3 } }
        // The client records errors as "error <code> <message>", so this checks that the failure
        // came with code 1000.
        assertTrue(client.events[2].startsWith("error 1000"), client.events[2])
    }
}
