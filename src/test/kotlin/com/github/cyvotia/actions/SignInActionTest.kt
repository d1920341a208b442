package com.github.cyvotia.actions

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.github.DeviceLoginForm
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.AgentGitHubService
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.ui.components.fields.ExtendableTextField
import java.awt.Component
import java.awt.Container
import javax.swing.JLabel
import javax.swing.JTextField
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder

/**
 * Sign In asks how to sign in, shows the device code of the server's device flow and ends
 * Ready for the local user; Sign Out ends NotSignedIn. Or the user adds a GitHub account in the IDE and signs in with it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class SignInActionTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty("stub.browser.disabled", "true")
            TestHost.start()
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    private val questions = mutableListOf<String>()
    private val dialogs = mutableListOf<Component>()

    private fun answer(choice: Int, exitCode: Int) {
        Messages.setTestAnswerer { title, message, options -> questions += "$title: $message ${options.toList()}"; choice }
        DialogWrapper.setTestExitCodeProvider { dialogs += it.contentPanel; exitCode }
    }

    @AfterEach
    fun reset() {
        Messages.setTestAnswerer(null)
        DialogWrapper.setTestExitCodeProvider(null)
    }

    private fun <T> find(c: Component, type: Class<T>): T? =
        if (type.isInstance(c)) type.cast(c) else (c as? Container)?.components?.firstNotNullOfOrNull { find(it, type) }

    @Test
    fun `sign in with the device code, then sign out`() {
        answer(choice = 0, exitCode = DialogWrapper.OK_EXIT_CODE)
        TestUser.run("copilot.signIn")
        TestHost.waitUntil("signed in") {
            GitHubService.getInstance().isSignedIn && CopilotStatusService.getCurrentStatus().first == CopilotStatus.Ready
        }

        assertEquals(
            "Sign In to Cyvotia: How do you want to sign in to Cyvotia? " +
                "[Sign in with a device code, Configure a GitHub account in the IDE, Cancel]", questions.single())
        val form = dialogs.single()
        assertNotNull(find(form, DeviceLoginForm::class.java))
        assertTrue(find(form, ExtendableTextField::class.java)!!.text.matches(Regex("[0-9A-Z]{4}-[0-9A-Z]{4}")))
        val service = GitHubService.getInstance() as AgentGitHubService
        assertTrue(service.isSignedIn)
        assertEquals(System.getProperty("user.name"), service.status!!.user)

        TestUser.run("copilot.signOut")
        assertEquals(CopilotStatus.NotSignedIn, CopilotStatusService.getCurrentStatus().first)
        service.refreshStatus()
        assertFalse(service.isSignedIn)
    }

    @Test
    @Order(Int.MAX_VALUE) // the account added stays in the IDE
    fun `sign in with a GitHub account added on the IDE's GitHub page`() {
        Messages.setTestAnswerer { _, _, _ -> 1 } // Configure a GitHub account in the IDE
        DialogWrapper.setTestExitCodeProvider { dialog ->
            val labels = all(dialog.contentPanel, JLabel::class.java)
            fun field(label: String) = labels.single { it.text == label }.labelFor as JTextField
            field("Login:").text = "octocat"
            field("Token:").text = "gho_16C7e42F292c6912E7710c838347Ae178B4a"
            DialogWrapper.OK_EXIT_CODE
        }
        TestUser.run("copilot.signIn")

        TestHost.waitUntil("signed in as octocat") {
            CopilotStatusService.getCurrentStatus().first == CopilotStatus.Ready && (GitHubService.getInstance() as AgentGitHubService).status?.user == "octocat"
        }
        TestUser.run("copilot.signOut")
    }

    private fun <T> all(c: Component, type: Class<T>): List<T> =
        listOfNotNull(if (type.isInstance(c)) type.cast(c) else null) + ((c as? Container)?.components?.flatMap { all(it, type) } ?: emptyList())

    @Test
    fun `cancelling the device code dialog leaves the user signed out without an error`() {
        answer(choice = 0, exitCode = DialogWrapper.CANCEL_EXIT_CODE)
        TestUser.run("copilot.signIn")

        assertEquals(1, dialogs.size)
        assertEquals(1, questions.size, "no error message after the cancel: $questions")
        GitHubService.getInstance().refreshStatus()
        assertFalse(GitHubService.getInstance().isSignedIn)
    }
}
