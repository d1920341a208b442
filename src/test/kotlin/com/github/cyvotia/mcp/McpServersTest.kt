/*
 * Drives the MCP feature end to end through the IDE's own UI, with the tests run in the order
 * their @Order numbers give. Each test builds on what the earlier ones left behind: test 1 leaves
 * mcp.json as the selected editor that `editor`, `save` and the lenses act on; test 2 starts
 * "everything", which tests 3 to 5 use; test 6 stores the api_key credential. `save` replaces the
 * whole document and saves it, and the tests then poll `servers()` and `status()` until the
 * language server's push takes effect. `lenses` and `click` read and press the code vision rows
 * above each server entry.
 */
package com.github.cyvotia.mcp

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.mcp.agent.lsp.DynamicOAuthDialog
import com.github.cyvotia.mcp.editor.McpConfigurationCodeVisionProvider
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpCredentialService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogToolWindow
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogToolWindowFactory
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.github.cyvotia.template.PromptTemplateServiceCompanion
import com.intellij.codeInsight.codeVision.CodeVisionEntry
import com.intellij.codeInsight.codeVision.CodeVisionProvider
import com.intellij.codeInsight.codeVision.CodeVisionState
import com.intellij.codeInsight.codeVision.ui.model.CodeVisionPredefinedActionEntry
import com.intellij.codeInsight.completion.impl.CompletionPopup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.idea.StandInHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBTextField
import java.awt.event.MouseEvent
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JPasswordField
import javax.swing.text.JTextComponent
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.github.cyvotia.TestUser.edt
import com.github.cyvotia.TestUser.all

/** mcp.json edited, saved and run by the language server, its servers controlled, logged and authorized, and their prompts offered as slash templates. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class McpServersTest {
    companion object {
        /**
         * Set once in start and shared by every test, since they all work in the same project.
         */
        lateinit var project: Project
        /** An MCP server from npm, installed beside the language server replacement by `npm ci`. */
        val everything = "${System.getProperty("copilot.agent.path")}/node_modules/@modelcontextprotocol/server-everything/dist/index.js"

        @JvmStatic @BeforeAll
        fun start() {
            // The config dir (~/.config/github-copilot/intellij) of a fresh user.
            System.setProperty("user.home", Files.createTempDirectory("mcp-home").toString())
            // Deleting the password safe file means the check in test 6 can only pass on what this
            // run stores, not on a credential left by an earlier run.
            File(PathManager.getConfigPath(), "password-safe.properties").delete()
            // user.home has to be set before the host starts so that it reads the empty home;
            // signing in comes after, because it needs the running host.
            project = TestHost.start()
            TestUser.signIn()
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()

        /**
         * The currently selected text editor; the !! throws when none is open, so every test after
         * test 1 relies on mcp.json still being selected.
         */
        val editor: Editor get() = FileEditorManager.getInstance(project).selectedTextEditor!!
        /**
         * status is null while a server is not listed, so a wait for "running" keeps polling until
         * the server shows up.
         */
        fun servers() = MCPToolsService.getInstance().mcpTools.value
        fun status(name: String) = servers().firstOrNull { it.name == name }?.status

        /** Types [text] as the whole of mcp.json and saves it. */
        fun save(text: String) = edt {
            // setText needs a write action, and the save writes the new text to disk, which is the
            // step the tests treat as the trigger for starting and stopping servers.
            ApplicationManager.getApplication().runWriteAction { editor.document.setText(text) }
            FileDocumentManager.getInstance().saveAllDocuments()
        }

        /**
         * For each registered provider, the UI-thread part runs on the EDT and its result goes
         * into computeCodeVision; a provider that is not Ready adds nothing, so callers poll with
         * waitUntil rather than check once.
         */
        fun lenses(): List<CodeVisionEntry> = CodeVisionProvider.EP_NAME.extensionList.flatMap { p ->
            @Suppress("UNCHECKED_CAST") val provider = p as CodeVisionProvider<Any?>
            // Holds the precomputed value across the edt block; its type differs from provider to
            // provider, which is why the provider is cast unchecked to Any?.
            var ui: Any? = null
            edt { ui = provider.precomputeOnUiThread(editor) }
            (provider.computeCodeVision(editor, ui) as? CodeVisionState.Ready)?.result?.map { it.second } ?: emptyList()
        }

        /** Opens File > Settings… on the MCP page. */
        fun openMcpPage(): SettingsDialog {
            // The settings dialog is modal, so it is opened later on the EDT, and this thread
            // finds it through the focus once it shows.
            ApplicationManager.getApplication().invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project) }
            lateinit var dialog: SettingsDialog
            TestHost.waitUntil("the settings dialog is open") { SettingsDialog.findInstanceFromFocus()?.also { dialog = it } != null }
            // The !! fails when the MCP page is not registered in the dialog.
            edt { dialog.settings.select(dialog.settings.find(McpConfigurable::class.java)!!) }
            return dialog
        }

        fun click(text: String) {
            // Takes the first lens whose trimmed text matches, for example "Stop"; the cast throws
            // if that lens is not a predefined action entry.
            val lens = lenses().first { it.presentationText.trim() == text } as CodeVisionPredefinedActionEntry
            // A synthetic single click at 0,0 of the editor's content component is enough for the
            // lens to run its action.
            edt { lens.onClick(editor, MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)) }
        }
    }

    @Test @Order(1)
    fun `Configure on the MCP page opens mcp json as JSON5, where completion offers an input placeholder`() {
        val dialog = openMcpPage()
        // Configure closes the settings dialog and opens mcp.json, which the next line waits for.
        edt { all(dialog.rootPane).filterIsInstance<JButton>().first { it.text == "Configure" }.doClick() }
        TestHost.waitUntil("mcp.json is open") { FileEditorManager.getInstance(project).selectedTextEditor?.virtualFile?.name == "mcp.json" }
        assertTrue(dialog.isDisposed)
        assertEquals("JSON5", editor.virtualFile.fileType.name)
        // A new file already has a "servers" object in it.
        assertTrue(editor.document.text.contains("\"servers\""))

        // The caret goes to the last quote, the closing quote of the empty TOKEN value, so it sits
        // inside an empty env string.
        val text = "{\"servers\": {\"s\": {\"env\": {\"TOKEN\": \"\"}}}}"
        edt {
            ApplicationManager.getApplication().runWriteAction { editor.document.setText(text) }
            editor.caretModel.moveToOffset(text.lastIndexOf('"'))
        }
        // single throws unless exactly one completion item is offered at that spot.
        val item = CompletionPopup.collect(editor, true).single()
        assertEquals("\${input:your-token-key}", item.lookupString)
        // Its insert handler selects the key for the user to type over.
        edt { CompletionPopup.insert(editor, item, text.lastIndexOf('"'), text.lastIndexOf('"')) }
        assertEquals("your-token-key", editor.selectionModel.selectedText)
    }

    @Test @Order(2)
    fun `saving mcp json starts the servers it names and stops the ones it drops`() {
        val server = "{\"command\": \"node\", \"args\": [\"$everything\", \"stdio\"]}"
        // Each server entry sits on its own line, so each one gets its own lens row, and ",\n"
        // separates the two entries.
        save("{\"servers\": {\n\"everything\": $server,\n\"second\": $server}}")
        // 30 seconds, because both servers are node processes that have to start up.
        TestHost.waitUntil("both servers run", 30_000) { status("everything") == "running" && status("second") == "running" }
        // The first listed server has to offer the echo tool, and it has to be enabled.
        assertTrue(servers().first().tools.any { it.name == "echo" && it.isEnabled })
        // Typed over, a selection that joins the lines under the two servers' lens rows is replaced.
        TestHost.waitUntil("the lens rows") { editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength).size == 2 }
        edt {
            // Selects the two characters ",\n" between the entries; replaceSelection on the Swing
            // component types over them as a user would.
            editor.selectionModel.setSelection(editor.document.text.indexOf(",\n"), editor.document.text.indexOf(",\n") + 2)
            (editor.contentComponent as JTextComponent).replaceSelection(", ")
        }
        // The join put "second" on the same line as the first server's object.
        assertTrue(editor.document.text.contains("$server, \"second\""))

        // Saving without "second" is what should stop that server.
        save("{\"servers\": {\"everything\": $server}}")
        // The list has to become exactly ["everything"], which checks that the dropped server is
        // removed and not just marked stopped.
        TestHost.waitUntil("the dropped server is gone") { servers().map { it.name } == listOf("everything") }
        assertEquals("running", status("everything"))
    }

    @Test @Order(3)
    fun `the servers' prompts are slash templates that the server expands and completes`() {
        val templates = PromptTemplateServiceCompanion()
        // Template ids follow "mcp.<server>.<prompt>", here server "everything" and prompt
        // "args-prompt".
        assertTrue(templates.getMcpPromptTemplates().any { it.id == "mcp.everything.args-prompt" })
        // The server expands the prompt, so the city argument shows up in the text it returns.
        assertTrue(templates.getMcpPrompt("everything", "args-prompt", mapOf("city" to "Paris")).contains("Paris"))
        // Completing the department argument from prefix "E" returns exactly one value.
        assertEquals(listOf("Engineering"), templates.completePrompt("everything", "completable-prompt", "department", "E", emptyMap()))
    }

    @Test @Order(4)
    fun `the server's output reaches the MCP log tool window`() {
        // show creates the window's content; the window is looked up again outside the EDT block
        // for reading.
        edt { ToolWindowManager.getInstance(project).getToolWindow(CopilotMCPLogToolWindowFactory.ID)!!.show() }
        val window = ToolWindowManager.getInstance(project).getToolWindow(CopilotMCPLogToolWindowFactory.ID)!!
        // Joins the text of every text component in the window, so the checks do not depend on how
        // the log is split across components.
        val log = { all(window.component).filterIsInstance<JTextComponent>().joinToString("\n") { it.text } }
        // "[second]" lines are still there from test 2, even though that server has since been
        // dropped.
        TestHost.waitUntil("the log shows both servers' output") { log().contains("Starting default (STDIO) server") && log().contains("[second]") }
        // single throws unless the window has exactly one combo box; choosing a server filters the
        // log down to it.
        edt { all(window.component).filterIsInstance<JComboBox<*>>().single().selectedItem = "everything" }
        TestHost.waitUntil("the log shows the chosen server only") { log().contains("[everything]") && !log().contains("[second]") }
        assertNotNull(CopilotMCPLogToolWindow.getInstance(project))
    }

    @Test @Order(5)
    fun `the lenses above a server show its state and Stop and Start change it`() {
        // A running server's lens row shows its state together with Stop and Restart.
        TestHost.waitUntil("the running lenses") { lenses().map { it.presentationText.trim() }.containsAll(listOf("Running", "Stop", "Restart")) }
        // A second project's MCP log window shows the output from now on, and the first one's still does.
        val second = StandInHost.start(Files.createTempDirectory("second-project"))
        // The second project's startup activities have to finish before its log window is used.
        StandInHost.awaitStartupActivities(second, Duration.ofSeconds(30))
        val windows = listOf(project, second).map { ToolWindowManager.getInstance(it).getToolWindow(CopilotMCPLogToolWindowFactory.ID)!! }
        edt { windows[1].show() }
        // A content count above zero shows that the second window has built its log content.
        TestHost.waitUntil("the second log window is shown") { windows[1].contentManager.contentCount > 0 }
        // Counts the start lines in the first window: a text split on the marker gives one more
        // part than there are markers, so "a M b M c" splits into 3 parts and counts 2.
        val starts = { all(windows[0].component).filterIsInstance<JTextComponent>().sumOf { it.text.split("Starting default (STDIO) server").size - 1 } }
        val startsBefore = starts()
        // The count is taken before Stop, so any start line after it is new.
        click("Stop")
        TestHost.waitUntil("the server stopped") { status("everything") == "stopped" }
        // Lenses are computed again from the server's state, so Start only shows after the stop is
        // seen.
        TestHost.waitUntil("the Start lens") { lenses().any { it.presentationText.trim() == "Start" } }
        click("Start")
        TestHost.waitUntil("the server runs again", 30_000) { status("everything") == "running" }
        TestHost.waitUntil("both log windows show the new start") {
            starts() > startsBefore && all(windows[1].component).filterIsInstance<JTextComponent>().any { "Starting default (STDIO) server" in it.text }
        }
        // Closing the second project leaves only the shared project for the tests that follow.
        ProjectManager.getInstance().closeAndDispose(second)
    }

    @Test @Order(6)
    fun `a token typed on the MCP page is kept in the password safe, shown masked and resolved in the pushed config`() {
        // The env value refers to an input named api_key, which has no stored value yet.
        save("{\"servers\": {\"everything\": {\"command\": \"node\", \"args\": [\"$everything\", \"stdio\"], \"env\": {\"API_KEY\": \"\${input:api_key}\"}}}}")
        val credentialLens = { lenses().firstOrNull { it.providerId == McpConfigurationCodeVisionProvider.PROVIDER_ID } }
        // Without a stored value the credential lens has no text, only a warning icon.
        TestHost.waitUntil("the warning lens") { credentialLens()?.let { it.presentationText == "" && it.icon != null } == true }

        val dialog = openMcpPage()
        // The token field only shows once the page has read the inputs from mcp.json.
        TestHost.waitUntil("the token field") { all(dialog.rootPane).any { it is JPasswordField } }
        edt {
            // single throws unless the page shows exactly one password field, the one for api_key.
            all(dialog.rootPane).filterIsInstance<JPasswordField>().single().text = "s3cret"
            all(dialog.rootPane).filterIsInstance<JButton>().first { it.text == "OK" }.doClick()
        }
        // The key joins the server name and the input id with an underscore: "everything" and
        // "api_key" give "everything_api_key".
        assertEquals("s3cret", McpCredentialService.getInstance().getCredential("everything_api_key"))
        assertTrue(File(PathManager.getConfigPath(), "password-safe.properties").readText().contains("GitHubCopilotMCP"))
        // Once stored, the lens text masks the value rather than showing it.
        TestHost.waitUntil("the masked lens") { credentialLens()?.presentationText == " =******" }
        // The configuration built from the file carries the resolved value, not the ${input:...}
        // reference.
        assertTrue(McpConfigurationService.getInstance().getMcpServersConfigurationFromFile().content.contains("\"API_KEY\":\"s3cret\""))
    }

    @Test @Order(7)
    fun `a server whose authorization server registers no clients gets its OAuth client from the dialog`() {
        // Runs a node script from the test resources, with NODE_PATH set so that it can load
        // packages from the agent's node_modules.
        val oauthServer = ProcessBuilder("node", File(javaClass.getResource("/mcp/oauth-server.js")!!.toURI()).path)
            .apply { environment()["NODE_PATH"] = "${System.getProperty("copilot.agent.path")}/node_modules" }.start()
        // Collects every dialog the exit code provider answers, so the number asked can be checked
        // from this thread.
        val asked = CopyOnWriteArrayList<DialogWrapper>()
        // The provider answers dialogs without showing them: it puts "test-client" into the first
        // text field of the OAuth dialog and returns OK.
        DialogWrapper.setTestExitCodeProvider { dialog ->
            asked += dialog
            all((dialog as DynamicOAuthDialog).contentPane).filterIsInstance<JBTextField>().first().text = "test-client"
            DialogWrapper.OK_EXIT_CODE
        }
        try {
            // Reading the first line of the script's output blocks until the script prints its
            // base URL; "/mcp" is appended to it. This save replaces every other server with
            // "secure".
            save("{\"servers\": {\"secure\": {\"url\": \"${oauthServer.inputStream.bufferedReader().readLine()}/mcp\"}}}")
            TestHost.waitUntil("the server runs once authorized", 30_000) { status("secure") == "running" }
            // Exactly one dialog was asked for the client, not one on every retry.
            assertEquals(1, asked.size)
            // single() also checks that "secure" is the only server left.
            assertEquals(true, servers().single().authInfo?.isDynamic)
        } finally {
            // Resetting the provider lets later dialogs show again, and the node process is killed
            // even when the test fails.
            DialogWrapper.setTestExitCodeProvider(null)
            oauthServer.destroy()
        }
    }

    @Test @Order(8)
    fun `a token in a server's args is resolved in the pushed config too`() {
        // The input reference sits in args this time, not in env.
        save("{\"servers\": {\"everything\": {\"command\": \"node\", \"args\": [\"$everything\", \"stdio\", \"\${input:api_key}\"]}}}")
        // Stored straight through the service, without the settings page.
        McpCredentialService.getInstance().storeCredential("everything_api_key", "s3cret")
        // Compact JSON, so the resolved value appears right after "stdio" with no space between
        // them.
        assertTrue(McpConfigurationService.getInstance().getMcpServersConfigurationFromFile().content.contains("\"stdio\",\"s3cret\""))
    }
}
