package com.github.cyvotia.agent

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.agent.session.component.SessionHistoryPopupComponent
import com.github.cyvotia.agent.session.component.SessionOption
import com.github.cyvotia.agent.window.actions.AgentSessionHistoryAction
import com.github.cyvotia.agent.window.actions.NewAgentSessionAction
import com.github.cyvotia.chat.session.component.dialog.RenameDialog
import com.intellij.idea.StandInHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Component
import java.awt.Window
import java.awt.event.KeyEvent
import java.nio.file.Path
import java.time.Duration
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.text.JTextComponent
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.intellij.openapi.ui.Messages
import com.github.cyvotia.TestUser.all

/** New Session and History from the chat toolbar; switch, rename, delete, Delete All; sessions survive a restart. A new session's mode list names its modes. A sign-in as another user shows that user's own session. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SessionHistoryTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()


        /** Opens a new project with [files], or [folder] again, signs in and shows the chat. */
        fun open(files: Map<String, String> = mapOf("main.py" to "def add(a, b):\n    return a + b\n"), folder: Path? = null): Project {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            val project = if (folder == null) TestHost.start(files) else StandInHost.start(folder).also {
                StandInHost.awaitStartupActivities(it, Duration.ofSeconds(30))
            }
            TestUser.signIn()
            TestUser.run("copilot.chat.open")
            val manager = project.service<CopilotAgentSessionManager>()
            TestHost.waitUntil("the user's session shown") {
                manager.currentSession.user.name == CopilotPluginService.getInstance().currentUser?.name &&
                    all(manager.component).any { it is CopilotAgentInputTextArea && it.isShowing }
            }
            return project
        }

        fun texts(c: Component): String = all(c).mapNotNull {
            when (it) {
                is JTextComponent -> it.document.getText(0, it.document.length)
                is JLabel -> it.text
                else -> null
            }
        }.joinToString("\n")

        /** The answers shown: the stand-in model ends each one with the number of its turn. */
        fun answers(c: Component): Int = Regex("This is turn \\d+").findAll(texts(c)).count()

        fun ask(project: Project, question: String) {
            val manager = project.service<CopilotAgentSessionManager>()
            val count = answers(manager.component)
            ApplicationManager.getApplication().invokeAndWait {
                val input = all(manager.component).filterIsInstance<CopilotAgentInputTextArea>().first()
                input.text = question
                input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
            }
            TestHost.waitUntil("answer done") { answers(manager.component) > count }
        }

        fun click(project: Project, action: Class<*>) = ApplicationManager.getApplication().invokeAndWait {
            all(project.service<CopilotAgentSessionManager>().component).filterIsInstance<ActionButton>().first { action.isInstance(it.action) }.click()
        }
    }

    private fun popup(): SessionHistoryPopupComponent? =
        Window.getWindows().filter { it.isShowing }.flatMap(::all).filterIsInstance<SessionHistoryPopupComponent>().firstOrNull()

    private fun option(label: String): SessionOption = all(popup()!!).filterIsInstance<SessionOption>().let { o -> o.firstOrNull { it.textComponent.text == label } ?: error("no $label in ${o.map { it.textComponent.text }}") }

    @Test
    @Order(1)
    fun `sessions are created, switched, renamed, deleted and kept across a restart`() {
        var project = open()
        var manager = project.service<CopilotAgentSessionManager>()
        ask(project, "What does add return?")
        val first = manager.currentSession
        TestHost.waitUntil("first session named") { first.name.value.contains("add") }
        click(project, NewAgentSessionAction::class.java)
        TestHost.waitUntil("new session current") { manager.currentSession.id != first.id }
        TestHost.waitUntil("the new session's mode list opened") { all(manager.component).filterIsInstance<ChatModeComboBox>().first { it.isShowing }.showPopup(); true }
        TestUser.choose("Ask")
        TestHost.waitUntil("Ask chosen") { project.service<ChatModeService>().currentMode.value.name == "Ask" }
        ask(project, "Where is return?")
        val second = manager.currentSession

        click(project, AgentSessionHistoryAction::class.java)
        TestHost.waitUntil("history popup shown") { popup() != null }
        ApplicationManager.getApplication().invokeAndWait { option(first.name.value).onClick!!.invoke() }
        TestHost.waitUntil("first session current again") { manager.currentSession.id == first.id && popup() == null }

        click(project, AgentSessionHistoryAction::class.java)
        TestHost.waitUntil("history popup shown") { popup() != null }
        DialogWrapper.setTestExitCodeProvider { (it as RenameDialog).textField.text = "Renamed"; DialogWrapper.OK_EXIT_CODE }
        ApplicationManager.getApplication().invokeAndWait { option(second.name.value).contextMenu!!.components.filterIsInstance<JMenuItem>()[0].doClick() }
        DialogWrapper.setTestExitCodeProvider(null)
        TestHost.waitUntil("renamed in the store") { runBlocking { manager.listSessions(null) }.any { it.id == second.id && it.name.value == "Renamed" } }

        // A restart finds both sessions in the store under the server's persistence folder.
        TestHost.stop()
        project = open(folder = Path.of(project.basePath!!))
        manager = project.service<CopilotAgentSessionManager>()
        val names = runBlocking { manager.listSessions(null) }.map { it.name.value }
        assertTrue(names.containsAll(listOf("Renamed", first.name.value)), names.toString())

        click(project, AgentSessionHistoryAction::class.java)
        TestHost.waitUntil("history popup shown") { popup() != null }
        DialogWrapper.setTestExitCodeProvider { DialogWrapper.OK_EXIT_CODE }
        ApplicationManager.getApplication().invokeAndWait { option("Renamed").contextMenu!!.components.filterIsInstance<JMenuItem>()[1].doClick() }
        TestHost.waitUntil("deleted") { runBlocking { manager.listSessions(null) }.none { it.id == second.id } }

        // Delete All from the plug-in's group of the Tools menu.
        val menu = ActionManager.getInstance().getAction("copilot.toolsActionGroupLoggedIn") as DefaultActionGroup
        TestUser.run(ActionManager.getInstance().getId(menu.childActionsOrStubs.first { it.templatePresentation.text == "Delete All Sessions" })!!)
        DialogWrapper.setTestExitCodeProvider(null)
        TestHost.waitUntil("all deleted") { runBlocking { manager.listSessions(null) }.none { it.id == first.id } }
    }

    @Test
    @Order(2) // the account added stays in the IDE
    fun `a sign-in as another user shows that user's own session`() {
        val project = open()
        val manager = project.service<CopilotAgentSessionManager>()
        ask(project, "What does add return?")
        TestUser.run("copilot.signOut")
        Messages.setTestAnswerer { _, _, _ -> 1 } // Configure a GitHub account in the IDE
        DialogWrapper.setTestExitCodeProvider { dialog ->
            val labels = all(dialog.contentPanel).filterIsInstance<JLabel>()
            (labels.single { it.text == "Login:" }.labelFor as JTextComponent).text = "octocat"
            (labels.single { it.text == "Token:" }.labelFor as JTextComponent).text = "gho_16C7e42F292c6912E7710c838347Ae178B4a"
            DialogWrapper.OK_EXIT_CODE
        }
        TestUser.run("copilot.signIn")
        Messages.setTestAnswerer(null)
        DialogWrapper.setTestExitCodeProvider(null)
        TestHost.waitUntil("octocat's own session shown, without root's answer") {
            manager.currentSession.user.name == "octocat" && answers(manager.component) == 0 &&
                runBlocking { manager.listSessions(null) }.any { it.id == manager.currentSession.id }
        }
    }
}
