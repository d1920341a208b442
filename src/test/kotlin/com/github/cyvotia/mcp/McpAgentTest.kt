/*
 * Drives the agent chat against a test MCP server registered in start, with a temporary user home
 * that holds the saved configuration and sampling.json. The ordered tests share one project and
 * one chat session. Two elicitation prompts are answered through forms in the chat, and two
 * sampling requests are decided by the policy picked in Settings > MCP. sendInAgentMode is the
 * shared entry: it shows the chat, selects the Agent mode and presses Enter in the input. Results
 * are found by scanning the session's component tree for text fields that hold the tool's output.
 */
package com.github.cyvotia.mcp

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.message.contentRender.ElicitationRequestPanel
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.mcp.dialog.McpSamplingAutoApproveDialog
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpSamplingConfigurationService
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.EditorTextField
import java.awt.event.KeyEvent
import java.io.File
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.text.JTextComponent
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.github.cyvotia.TestUser.edt
import com.github.cyvotia.TestUser.all

/** MCP tools named in an Agent turn ask back: elicitation through a form in the chat, sampling as sampling.json decides. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class McpAgentTest {
    companion object {
        lateinit var project: Project

        @JvmStatic @BeforeAll
        fun start() {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false") // Enter reaches the chat input's own binding
            // A new temporary home for each run keeps mcp.json and sampling.json apart from other
            // runs.
            System.setProperty("user.home", Files.createTempDirectory("mcp-home").toString())
            project = TestHost.start()
            TestUser.signIn()
            // The path is read from the same property the server path uses, so the test server's
            // NODE_PATH is that directory's node_modules.
            val agentPath = System.getProperty("copilot.agent.path")
            // The script is resolved from the test resources to a file path that node can run.
            val server = File(McpAgentTest::class.java.getResource("/mcp/test-server.js")!!.toURI()).path
            // The server is registered under the name "test", which the sampling tests use to read
            // and write its settings.
            McpConfigurationService.getInstance().saveConfiguration(
                """{"servers": {"test": {"command": "node", "args": ["$server"], "env": {"NODE_PATH": "$agentPath/node_modules"}}}}""")
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()


        /** Sends [text] from the chat input in Agent mode, as typing it and pressing Enter does. */
        fun sendInAgentMode(text: String) {
            edt { ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")!!.show() }
            val session = project.service<CopilotAgentSessionManager>().component
            // The session must be showing before its combo box and input are searched and sent a
            // key event.
            TestHost.waitUntil("the chat is shown") { session.isShowing }
            // The also sets the selection only when an Agent item is found, so the wait ends only
            // after Agent mode is selected.
            TestHost.waitUntil("the Agent mode is offered") {
                val box = all(session).filterIsInstance<ChatModeComboBox>().first()
                (0 until box.itemCount).map(box::getItemAt).firstOrNull { it is ChatModeItem.Mode && it.mode.name == "Agent" }
                    ?.also { box.selectedItem = it } != null
            }
            edt {
                val input = all(session).filterIsInstance<CopilotAgentInputTextArea>().first()
                input.text = text
                // A raw KEY_PRESSED Enter sent to the input, so the input's own key binding sends
                // the text; this is why start turns headless off.
                input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
            }
        }
    }

    @Test @Order(1)
    fun `an elicitation of a tool the agent calls shows a form in the chat and the answer reaches the server`() {
        // Waits up to 30_000 so the node server has time to start; the server must be running and
        // must list ask_name.
        TestHost.waitUntil("the test server runs", 30_000) {
            MCPToolsService.getInstance().mcpTools.value.any { s -> s.status == "running" && s.tools.any { it.name == "ask_name" } }
        }
        sendInAgentMode("Please run ask_name for me")
        val session = project.service<CopilotAgentSessionManager>().component
        // Filled inside the wait, so the later steps use the form the wait found.
        lateinit var panel: ElicitationRequestPanel
        TestHost.waitUntil("the elicitation form is shown") {
            all(session).filterIsInstance<ElicitationRequestPanel>().firstOrNull()?.also { panel = it } != null
        }
        // Respond is clicked in its own event-thread step before the field and Submit are looked
        // up in the next one.
        edt { all(panel).filterIsInstance<JButton>().first { it.text == "Respond" }.doClick() }
        edt {
            // The first editable text component is taken as the name field; the expected output
            // below contains a greeting built from this text.
            all(panel).filterIsInstance<JTextComponent>().first { it.isEditable }.text = "Ada"
            all(panel).filterIsInstance<JButton>().first { it.text == "Submit" }.doClick()
        }
        TestHost.waitUntil("the server's answer is the tool call's output") {
            all(session).filterIsInstance<EditorTextField>().any { it.text.contains("Hello, Ada!") }
        }
    }

    /** Chooses [policy] in the sampling auto-approve dialog of Settings > MCP. */
    private fun chooseSamplingPolicy(policy: McpSamplingAutoApproveDialog.Policy) {
        // invokeLater, not invokeAndWait, because showing the modal settings dialog would block
        // the call until the dialog closes.
        ApplicationManager.getApplication().invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project) }
        lateinit var settings: SettingsDialog
        // findInstanceFromFocus returns the settings dialog once it has focus; until then the wait
        // keeps trying.
        TestHost.waitUntil("the settings dialog is open") { SettingsDialog.findInstanceFromFocus()?.also { settings = it } != null }
        edt { settings.settings.select(settings.settings.find(McpConfigurable::class.java)!!) }
        // While this provider is set, each DialogWrapper shown gets the policy set in its only
        // combo box and closes with OK. The cast fails for any other kind of dialog.
        DialogWrapper.setTestExitCodeProvider { dialog ->
            (dialog as McpSamplingAutoApproveDialog).contentPane.let(::all).filterIsInstance<JComboBox<*>>().single().selectedItem = policy
            DialogWrapper.OK_EXIT_CODE
        }
        try {
            // The last Configure button on the MCP page opens the auto-approve dialog that the
            // provider above answers.
            edt { all(settings.rootPane).filterIsInstance<JButton>().last { it.text == "Configure" }.doClick() }
        } finally {
            DialogWrapper.setTestExitCodeProvider(null)
            // Resets the provider and cancels the settings dialog even when the click throws. The
            // test checks the policy after this cancel, so the choice is stored when the
            // auto-approve dialog returns OK.
            edt { settings.doCancelAction() }
        }
    }

    @Test @Order(2)
    fun `the auto-approve choice is kept in sampling json and decides the server's sampling request`() {
        chooseSamplingPolicy(McpSamplingAutoApproveDialog.Policy.AUTO_DENY)
        // Reads the entry for the server named "test" in start; == true makes a missing entry fail
        // as well.
        assertEquals(true, McpSamplingConfigurationService.getInstance().getSamplingConfig("test")?.alwaysDeny)
        assertTrue(McpSamplingConfigurationService.getInstance().getSamplingConfigFile().readText().contains("alwaysDeny"))

        sendInAgentMode("Please summarize text=\"MCP servers\"")
        val session = project.service<CopilotAgentSessionManager>().component
        TestHost.waitUntil("the denied sampling is the tool call's output") {
            // Both phrases must be in the same field, so the output has to come from the denied
            // sampling.
            all(session).filterIsInstance<EditorTextField>().any { it.text.contains("Sampling failed") && it.text.contains("always denied") }
        }
    }

    @Test @Order(3)
    fun `with Ask every time the server's sampling request asks in the chat and is answered once allowed`() {
        // Allows the model name first, keeping the rest of the effective settings through copy, so
        // the request can go through once Allow is clicked.
        McpSamplingConfigurationService.getInstance().let { it.setSamplingConfig("test", it.getEffectiveSamplingConfig("test").copy(allowedModels = listOf("local-chat"))) }
        chooseSamplingPolicy(McpSamplingAutoApproveDialog.Policy.ASK)
        sendInAgentMode("Please summarize text=\"MCP prompts\"")
        val session = project.service<CopilotAgentSessionManager>().component
        TestHost.waitUntil("the sampling request asks") { all(session).any { it is JButton && it.isShowing && it.text == "Allow" } }
        // Takes the last showing Allow button, the newest in component order, in case earlier ones
        // are still showing.
        edt { all(session).filterIsInstance<JButton>().last { it.isShowing && it.text == "Allow" }.doClick() }
        TestHost.waitUntil("the model's answer is the tool call's output") {
            all(session).filterIsInstance<EditorTextField>().any { it.text.contains("Sampled by") && it.text.contains("MCP prompts") }
        }
    }

    @Test @Order(4)
    fun `an elicitation whose schema has no fields shows a form that can be submitted`() {
        val session = project.service<CopilotAgentSessionManager>().component
        val panels = { all(session).filterIsInstance<ElicitationRequestPanel>() }
        // Counts the forms already left in the session by the first test, so the wait needs a new
        // one and last() picks it.
        val before = panels().size
        sendInAgentMode("Please run confirm_go for me")
        TestHost.waitUntil("the elicitation form is shown") { panels().size > before }
        val panel = panels().last()
        edt { all(panel).filterIsInstance<JButton>().first { it.text == "Respond" }.doClick() }
        // The form has no field to fill, so Submit follows Respond directly.
        edt { all(panel).filterIsInstance<JButton>().first { it.text == "Submit" }.doClick() }
        TestHost.waitUntil("the server's answer is the tool call's output") {
            all(session).filterIsInstance<EditorTextField>().any { it.text.contains("Confirmation: accept") }
        }
    }
}
