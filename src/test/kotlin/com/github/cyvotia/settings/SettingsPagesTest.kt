/*
 * Exercises the plug-in's settings pages through the real File > Settings… dialog. editPage opens
 * the dialog, selects a page, hands its configurable and root component to the test and then
 * presses OK or closes the dialog. Tests find controls by label or text with the helpers at the
 * bottom, then read back CopilotApplicationSettings or poll the language server's diagnostics
 * report for the value it received. All tests share one project and signed-in account from start;
 * the restart test calls stopProcess and start again.
 */
package com.github.cyvotia.settings

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.FetchStrategy
import com.github.cyvotia.settings.chat.ChatConfigurable
import com.github.cyvotia.settings.chat.EditAutoApproveSection
import com.github.cyvotia.settings.chat.FileSafetyRulesService
import com.github.cyvotia.settings.completions.CompletionsConfigurable
import com.github.cyvotia.settings.customization.CustomizationConfigurable
import com.github.cyvotia.settings.general.GeneralConfigurable
import com.github.cyvotia.settings.keymap.KeymapConfigurable
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.github.cyvotia.settings.network.NetworkConfigurable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.fields.IntegerField
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.SwingUtilities
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.jetbrains.plugins.github.authentication.accounts.GHAccountManager
import org.jetbrains.plugins.github.authentication.ui.GHAccountsConfigurable
import com.github.cyvotia.TestUser.edt

/** The Cyvotia pages of File > Settings…, each changed, applied with OK and read back. */
class SettingsPagesTest {
    companion object {
        lateinit var project: Project

        @JvmStatic @BeforeAll
        fun start() {
            project = TestHost.start()
            TestUser.signIn() // the MCP page and the completion models need a signed-in account
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()

        /**
         * Runs the diagnostics command on the agent process and waits up to 10 seconds; tests poll
         * it for lines such as "- Fetch strategy: native".
         */
        fun report(): String =
            CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand()).blockingGet(10_000)!!.report

        /**
         * The settings are read again at each access rather than held, so reads after the restart
         * see whatever start loaded.
         */
        val settings get() = CopilotApplicationSettings.settings()
    }

    /** Opens File > Settings… (what its menu item calls) on the page of class [page], lets [user] edit it, then presses OK. */
    private fun <T : Configurable> editPage(page: Class<T>, pressOk: Boolean = true, user: (T, Component) -> Unit) {
        // The dialog is modal, so it is opened later on the EDT and this thread acts on it meanwhile.
        ApplicationManager.getApplication().invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project) }
        // Found through the focus, as in McpServersTest.
        lateinit var dialog: SettingsDialog
        TestHost.waitUntil("the settings dialog is open") { SettingsDialog.findInstanceFromFocus()?.also { dialog = it } != null }
        lateinit var configurable: T
        // The lookup and the selection are retried until the dialog reports the page as selected.
        TestHost.waitUntil("the page is shown") {
            configurable = dialog.settings.find(page)!!
            dialog.settings.select(configurable)
            dialog.selectedConfigurable === configurable
        }
        try {
            // user runs on this thread, so the tests wrap their Swing calls in edt.
            user(configurable, dialog.rootPane)
            if (pressOk) edt { button(dialog.rootPane, "OK").doClick() }
        } finally {
            // Cancelling when the dialog is still open covers pressOk = false and failed
            // assertions, so the next test opens a fresh dialog.
            edt { if (!dialog.isDisposed) dialog.doCancelAction() }
        }
        TestHost.waitUntil("the dialog is closed") { dialog.isDisposed }
    }

    @Test
    fun `the root page links to each child page`() {
        // Maps each link text on the root page to the page class it should open.
        val children = mapOf(
            CopilotBundleEx.GeneralConfigurable.displayName to GeneralConfigurable::class.java,
            CopilotBundleEx.ChatConfigurable.displayName to ChatConfigurable::class.java,
            CopilotBundleEx.CompletionsConfigurable.displayName to CompletionsConfigurable::class.java,
            CopilotBundleEx.CopilotInstructionsConfigurable.displayName to CustomizationConfigurable::class.java,
            CopilotBundleEx.KeymapConfigurable.displayName to KeymapConfigurable::class.java,
            CopilotBundleEx.McpConfigurable.displayName to McpConfigurable::class.java,
            CopilotBundleEx.NetworkConfigurable.displayName to NetworkConfigurable::class.java,
        )
        editPage(ApplicationConfigurable::class.java) { _, root ->
            val dialog = SettingsDialog.findInstanceFromFocus()!!
            // The root page shows exactly these links, no more and no fewer.
            assertEquals(children.keys, root.all().filterIsInstance<ActionLink>().map { it.text }.toSet())
            for ((text, page) in children) {
                edt {
                    // Clicking a link moves to its child page, so the root page is selected again
                    // before each click.
                    dialog.settings.select(dialog.settings.find(ApplicationConfigurable::class.java)!!)
                    root.all().filterIsInstance<ActionLink>().first { it.text == text }.doClick()
                    assertTrue(page.isInstance(dialog.selectedConfigurable), "$text opens ${dialog.selectedConfigurable}")
                }
            }
        }
    }

    @Test
    fun `the General page stores the update check choice and sends the enterprise host`() {
        // The box is toggled, so the expected value is the opposite of the current one.
        val before = settings.checkForUpdate
        editPage(GeneralConfigurable::class.java) { page, ui ->
            edt {
                checkBox(ui, SettingsForm.Text.Plugin.CHECK_FOR_UPDATES_LABEL).doClick()
                assertTrue(page.isModified)
                // fieldFor finds the text field through the label's labelFor.
                fieldFor(ui, SettingsForm.Text.Authentication.AUTH_PROVIDER_LABEL).text = "https://ghe.example.com"
            }
        }
        assertEquals(!before, settings.checkForUpdate)
        assertEquals("https://ghe.example.com", settings.authenticationProvider)
        // The host only counts once the language server reports it, hence the poll.
        TestHost.waitUntil("the server has the host") { "- GitHub Enterprise: https://ghe.example.com" in report() }
    }

    @Test
    fun `the settings and the IDE's GitHub accounts are kept across a restart and sent to the server`() {
        editPage(GeneralConfigurable::class.java) { _, ui ->
            edt {
                checkBox(ui, SettingsForm.Text.Plugin.CHECK_FOR_UPDATES_LABEL).doClick()
                fieldFor(ui, SettingsForm.Text.Authentication.AUTH_PROVIDER_LABEL).text = "https://ghe.kept.example"
            }
        }
        editPage(GHAccountsConfigurable::class.java) { _, ui ->
            edt {
                fieldFor(ui, "Login:").text = "octocat"
                fieldFor(ui, "Token:").text = "gho_kept"
            }
        }
        editPage(NetworkConfigurable::class.java) { _, ui ->
            edt { fieldFor(ui, NetworkConfigurable.Text.PROXY_PASSWORD_LABEL).text = "proxy-kept" }
        }
        // Read after the toggle but before the restart, since the test does not know the starting
        // value.
        val checkForUpdate = settings.checkForUpdate

        // The process is stopped and started again with the same home, so the settings have to
        // come back from the stored configuration.
        TestHost.stopProcess()
        start()
        assertEquals(checkForUpdate, settings.checkForUpdate)
        // The proxy password is kept in the password safe, not with the settings.
        assertEquals("proxy-kept", settings.customHttpProxyPassword)
        // The settings state files must not contain the password as plain text.
        assertFalse(File(PathManager.getConfigPath(), "states").walk().any { it.isFile && "proxy-kept" in it.readText() })
        TestHost.waitUntil("the server has the host kept") { "- GitHub Enterprise: https://ghe.kept.example" in report() }
        val accounts = service<GHAccountManager>()
        val account = accounts.accountsState.value.single { it.name == "octocat" }
        // findCredentials suspends, so it is called inside runBlocking.
        assertEquals("gho_kept", runBlocking { accounts.findCredentials(account) })
    }

    @Test
    fun `the Completions page turns automatic completions off`() {
        // The test relies on completions starting out turned on.
        assertTrue(settings.enableCompletions)
        editPage(CompletionsConfigurable::class.java) { page, ui ->
            edt {
                checkBox(ui, CompletionsConfigurable.Text.ENABLE_COMPLETIONS_LABEL).doClick()
                assertTrue(page.isModified)
                // The language list is as high as the page asks, not one row.
                ui.size = ui.preferredSize
                ui.validate()
                // The last scroll pane that holds a checkbox is taken to be the language list.
                val list = ui.all().filterIsInstance<JScrollPane>().last { it.all().any { c -> c is JCheckBox } }
                assertEquals(list.preferredSize.height, list.height)
            }
        }
        assertFalse(settings.enableCompletions)
        TestHost.waitUntil("the server has completions off") { "- Auto completions: false" in report() }
    }

    @Test
    fun `the Chat page shows the server's file safety rules and sends the request limit`() {
        editPage(ChatConfigurable::class.java) { page, ui ->
            // "**/.git/**" is one of the server's default rules, not of the plug-in's own list.
            TestHost.waitUntil("the server's rules are listed") {
                // Column 0 holds the rule pattern.
                ui.all().filterIsInstance<JTable>().any { t -> (0 until t.rowCount).any { t.getValueAt(it, 0) == "**/.git/**" } }
            }
            edt {
                // The limit field is picked as the IntegerField whose minimum is 1 and whose value
                // equals the current limit.
                val limit = ui.all().filterIsInstance<IntegerField>().first { it.minValue == 1 && it.value == settings.maxToolCallingLoop }
                limit.text = "40"
                assertTrue(page.isModified)
            }
        }
        assertEquals(40, settings.maxToolCallingLoop)
        TestHost.waitUntil("the server has the limit") { "- Agent: max tool calls 40," in report() }
    }

    @Test
    fun `the Chat page lists the server's file safety rules once after they were saved`() {
        val rules = { ui: Component ->
            ui.all().filterIsInstance<JTable>().filter { it.columnCount > 2 }
                .flatMap { t -> (0 until t.rowCount).map { t.getValueAt(it, 0) to t.getValueAt(it, 2) } }.toList()
        }
        editPage(ChatConfigurable::class.java) { page, ui ->
            TestHost.waitUntil("the server's rules are listed") { "**/.git/**" to "Default" in rules(ui) }
            // Applied and then reset, as the dialog's Apply and Reset do.
            edt { page.apply(); page.reset() }
            // No pattern may be listed twice after apply and reset have run.
            edt { rules(ui).map { it.first }.let { assertEquals(it.distinct(), it) } }
        }
        // Opened again on its first page; the server answers what was asked so far before Chat is chosen.
        editPage(ApplicationConfigurable::class.java, pressOk = false) { _, ui ->
            service<FileSafetyRulesService>().getDefaultRulesFromCLS().blockingGet(10_000)
            edt { ui.all().filterIsInstance<ActionLink>().first { it.text == CopilotBundleEx.ChatConfigurable.displayName }.doClick() }
            TestHost.waitUntil("the server's rules are listed") { "**/.git/**" to "Default" in rules(ui) }
            edt { rules(ui).map { it.first }.let { assertEquals(it.distinct(), it) } }
        }
    }

    @Test
    fun `Add Pattern's empty-pattern message leaves the Description field to the mouse`() {
        editPage(ChatConfigurable::class.java, pressOk = false) { _, ui ->
            edt { ui.all().filterIsInstance<ActionButton>().first { it.action.templatePresentation.text == EditAutoApproveSection.Text.ADD_TITLE }.let { SwingUtilities.invokeLater(it::click) } }
            lateinit var dialog: JDialog
            // The rule dialog is found by its title among the windows that are showing.
            TestHost.waitUntil("the rule dialog is open") { Window.getWindows().firstOrNull { it.isShowing && (it as? JDialog)?.title == "Add File Safety Rule" }?.also { dialog = it as JDialog } != null }
            // OK with an empty pattern shows the error message and leaves the dialog open.
            edt { button(dialog, "OK").doClick() }
            edt {
                // Read before Cancel, because Cancel hides the label.
                val shown = dialog.all().any { it is JLabel && it.isShowing && it.text == "Pattern cannot be empty" }
                // what a click near the bottom of the Description field hits
                val description = dialog.all().filterIsInstance<JTextField>().last()
                // A point in the middle of the field, 3 pixels above its bottom edge: for a field
                // 30 high that is y = 27, converted to root pane coordinates.
                val low = SwingUtilities.convertPoint(description, description.width / 2, description.height - 3, dialog.rootPane)
                // If the message overlapped the field, the deepest component at that point would
                // be the message rather than the field.
                val hit = SwingUtilities.getDeepestComponentAt(dialog.rootPane, low.x, low.y)
                // Cancel comes before the assertions, so a failure still closes the dialog.
                button(dialog, "Cancel").doClick()
                assertTrue(shown)
                assertSame(description, hit)
            }
        }
    }

    @Test
    fun `the MCP page stores the registry URL`() {
        editPage(McpConfigurable::class.java) { page, ui ->
            edt {
                fieldFor(ui, "MCP Registry Base URL:").text = "https://registry.example.com"
                assertTrue(page.isModified)
            }
        }
        assertEquals("https://registry.example.com", settings.mcpRegistryUrl)
    }

    @Test
    fun `the Customization page opens the workspace instructions file`() {
        editPage(CustomizationConfigurable::class.java, pressOk = false) { _, ui ->
            edt { ui.all().filterIsInstance<JButton>().first { it.text == "Workspace" }.doClick() }
        }
        TestHost.waitUntil("the instructions file is open") {
            FileEditorManager.getInstance(project).openFiles.any { it.path.endsWith(".github/copilot-instructions.md") }
        }
    }

    @Test
    fun `the Network page stores the Kerberos principal and sends the fetch strategy`() {
        editPage(NetworkConfigurable::class.java) { page, ui ->
            edt {
                fieldFor(ui, CopilotBundleEx.ApplicationConfigurable.kerberosLabel).text = "HTTP/proxy.example"
                // The fetch strategy combo is the one whose current item is a FetchStrategy.
                ui.all().filterIsInstance<JComboBox<*>>().first { it.selectedItem is FetchStrategy }.selectedItem = FetchStrategy.Native
                assertTrue(page.isModified)
            }
        }
        assertEquals("HTTP/proxy.example", settings.kerberosServicePrincipal)
        assertEquals(FetchStrategy.Native, settings.fetchStrategy)
        // Native shows up in lowercase in the server's report.
        TestHost.waitUntil("the server has the strategy") { "- Fetch strategy: native" in report() }
    }

    @Test
    fun `the Keymap page lists the copilot actions with their shortcuts`() {
        editPage(KeymapConfigurable::class.java, pressOk = false) { _, ui ->
            edt {
                val table = ui.all().filterIsInstance<JTable>().single()
                // Maps each action name in column 0 to its shortcut text in column 1.
                val rows = (0 until table.rowCount).associate { table.getValueAt(it, 0) to table.getValueAt(it, 1) }
                val name = ActionManager.getInstance().getAction("copilot.applyInlaysNextLine").templatePresentation.text
                // The shortcut text is built the IDE's way, so the comparison does not depend on
                // the platform's key names.
                val shortcut = KeymapUtil.getShortcutText(KeyboardShortcut(KeyStroke.getKeyStroke("control alt RIGHT"), null))
                assertEquals(shortcut, rows[name])
            }
        }
    }

    /**
     * Walks the tree depth-first with each component before its children, so `first` finds the
     * match nearest the top.
     */
    private fun Component.all(): Sequence<Component> =
        sequenceOf(this) + ((this as? Container)?.components?.asSequence()?.flatMap { it.all() } ?: emptySequence())

    /**
     * first throws when no button carries that text.
     */
    private fun button(root: Component, text: String) = root.all().filterIsInstance<JButton>().first { it.text == text }

    private fun checkBox(root: Component, text: String): AbstractButton = root.all().filterIsInstance<JCheckBox>().first { it.text == text }

    /**
     * The cast throws when the label is not linked to a JTextField.
     */
    private fun fieldFor(root: Component, label: String): JTextField =
        root.all().filterIsInstance<JLabel>().first { it.text == label }.labelFor as JTextField
}
