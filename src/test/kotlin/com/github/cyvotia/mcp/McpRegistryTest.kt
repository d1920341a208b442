package com.github.cyvotia.mcp

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.mcp.registry.actions.OpenMcpRegistryAction
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.service.McpFileService
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.idea.StandInHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBOptionButton
import com.intellij.ui.table.JBTable
import java.awt.Window
import java.io.File
import java.nio.file.Files
import javax.swing.JButton
import javax.swing.JTextField
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import com.github.cyvotia.TestUser.edt
import com.github.cyvotia.TestUser.all

/** The registry dialog of the agent toolbar lists the registry stand-in's servers, searches, installs and uninstalls. */
class McpRegistryTest {
    companion object {
        lateinit var project: Project
        /**
         * The registry child process; stop destroys it after the host has stopped.
         */
        lateinit var registry: Process

        @JvmStatic @BeforeAll
        fun start() {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false") // the dialog is a real modal window
            System.setProperty("user.home", Files.createTempDirectory("mcp-home").toString())
            val listing = File(McpRegistryTest::class.java.getResource("/mcp/registry.json")!!.toURI())
            registry = ProcessBuilder("node", "stubs/mcp-registry/registry.js", listing.path).start()
            project = TestHost.start()
            CopilotApplicationSettings.settings().mcpRegistryUrl = registry.inputStream.bufferedReader().readLine()
            TestUser.signIn()
        }

        @JvmStatic @AfterAll
        fun stop() {
            TestHost.stop()
            registry.destroy()
        }

        fun mcpJson() = McpConfigurationService.getInstance().getConfigurationContent().content
    }

    @Test
    fun `the registry dialog lists, searches, installs and uninstalls servers`() {
        // Opening mcp.json first lets the test check later that the open document picks up the
        // install.
        edt { ApplicationManager.getApplication().getService(McpFileService::class.java).openFile() }
        val opened = FileEditorManager.getInstance(project).selectedTextEditor!!.document
        TestUser.run("copilot.chat.open")
        val chat = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")!!
        lateinit var button: ActionButton
        TestHost.waitUntil("the registry button on the agent toolbar") {
            all(chat.component).filterIsInstance<ActionButton>().firstOrNull { it.action is OpenMcpRegistryAction }?.also { button = it } != null
        }
        // invokeLater, since the click opens a modal dialog that would block a call waiting on the
        // event thread.
        ApplicationManager.getApplication().invokeLater { button.click() }
        lateinit var dialog: Window
        lateinit var table: JBTable
        TestHost.waitUntil("the registry's servers are listed") {
            // Any showing window with a two-row table counts as the dialog; its rows are the
            // listing's servers.
            Window.getWindows().filter { it.isShowing }.firstNotNullOfOrNull { w ->
                all(w).filterIsInstance<JBTable>().firstOrNull { it.rowCount == 2 }?.also { dialog = w; table = it }
            } != null
        }
        // postActionEvent fires the field's action, as Enter would, which starts the search for
        // "weather".
        edt { all(dialog).filterIsInstance<JTextField>().first().apply { text = "weather" }.postActionEvent() }
        TestHost.waitUntil("the search leaves one server") { table.rowCount == 1 && table.getValueAt(0, 0).toString().contains("weather") }

        // editCellAt puts the third column's cell editor in place, so its single option button
        // exists to click.
        edt { table.editCellAt(0, 2); all(table.editorComponent).filterIsInstance<JBOptionButton>().single().doClick() }
        TestHost.waitUntil("the server is written into mcp.json") { mcpJson().contains("\"io.github.cyvotia/weather\"") }
        // The saved entry also has to carry the server address from the listing.
        assertTrue(mcpJson().contains("http://127.0.0.1:9/mcp"))
        TestHost.waitUntil("the open mcp.json shows the server") { opened.text.contains("\"io.github.cyvotia/weather\"") }

        // After the install, the same cell's editor holds an Uninstall button for that row.
        edt { table.editCellAt(0, 2); all(table.editorComponent).filterIsInstance<JButton>().single { it.text == "Uninstall" }.doClick() }
        TestHost.waitUntil("the server is removed from mcp.json") { !mcpJson().contains("io.github.cyvotia/weather") }
        edt { all(dialog).filterIsInstance<JButton>().last { it.text == "OK" }.doClick() }
        // Checked right after the OK click returns from the event thread.
        assertFalse(dialog.isShowing)
    }
}
