/*
 * Runs seven ordered tests against one shared project, started once by the companion, and each
 * test builds on the state the earlier ones left. hello.py, created as a pending edit in test 1,
 * is accepted in test 2. Settings changed in test 3 hold for the tests after it. The docstring
 * that test 5 accepts in calc.py is what test 6 renames on top of. Test 7 kills the language
 * server and signs in again. Every test talks to the chat through the session manager's component,
 * finding buttons by their text and settings widgets by their labels or types.
 */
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
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JLabel
import javax.swing.JTextField
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolStoreService
import com.github.cyvotia.agent.session.persistence.AgentSessionPersistenceService
import com.github.cyvotia.agent.session.persistence.PersistedAgentWorkingSetItemState
import com.github.cyvotia.diff.BuiltInDiffService
import com.github.cyvotia.diff.DiffService
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.openapi.fileEditor.FileEditorManager
import javax.swing.JComboBox
import kotlinx.coroutines.runBlocking
import com.github.cyvotia.settings.chat.ChatConfigurable
import com.github.cyvotia.settings.chat.EditAutoApproveSection
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import javax.swing.JButton
import javax.swing.JCheckBox
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.github.cyvotia.TestUser.texts
import com.github.cyvotia.TestUser.edt
import com.github.cyvotia.TestUser.all

/** Agent turns that call the plug-in's tools, their confirmations, the working set and the diffs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class AgentToolsTest {
    companion object {
        /**
         * The starting content of calc.py. Later tests compare the file against versions derived
         * from it.
         */
        private const val CALC_PY = "def add(a, b):\n    return a + b\n"
        /**
         * Set in start before any test runs. The getters below throw if it is read earlier.
         */
        lateinit var project: Project

        @JvmStatic
        @BeforeAll
        fun start() {
            // Must be set before TestHost.start reads the host's setup. The steps after it also
            // keep an order: chat is opened and the user signed in before Agent mode is picked.
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            project = TestHost.start(mapOf("calc.py" to CALC_PY, "Calc.java" to "class Calc {\n    int x = 1\n}\n"))
            TestUser.run("copilot.chat.open")
            TestUser.signIn()
            chooseAgentMode()
        }

        /**
         * Waits first for the input area to exist, then selects Agent in the combo inside the
         * AskAndAgent card. Test 7 calls this again after the language server restarts.
         */
        fun chooseAgentMode() {
            TestHost.waitUntil("chat shown") { all(sessions.component).any { it is CopilotAgentInputTextArea } }
            TestHost.waitUntil("Agent mode chosen") {
                val box = all(cards.contents.getValue("AskAndAgent")).filterIsInstance<ChatModeComboBox>().first()
                // Lists the combo's items through itemCount and getItemAt. first picks the Mode
                // item named Agent and throws if there is none.
                box.selectedItem = (0 until box.itemCount).map(box::getItemAt).first { it is ChatModeItem.Mode && it.mode.name == "Agent" }
                true
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()

        /**
         * These getters are evaluated on every use, so after a restart they return the services
         * and panel current at that moment.
         */
        val sessions get() = project.service<CopilotAgentSessionManager>()
        /**
         * Casts the first content of the chat tool window. The cast fails if that content is
         * another panel type.
         */
        val cards get() = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")!!.contentManager.contents.first().component as CopilotChatSessionPanel

        fun send(text: String) = TestUser.send(sessions.component, text)

        /**
         * Matches only showing AbstractButtons whose text equals the given text exactly. click
         * presses the last match in the tree walk, so with several Allow cards the later one in
         * the tree is pressed.
         */
        fun buttons(text: String) = all(sessions.component).filter { it is AbstractButton && it.isShowing && it.text == text }
        fun click(text: String) = edt { (buttons(text).last() as AbstractButton).doClick() }

        /** Opens File > Settings… on [page], lets [user] change it, then presses OK. */
        fun editSettings(page: Class<out Configurable>, user: (Component) -> Unit) {
            // invokeLater lets this thread go on polling for the dialog instead of waiting on the
            // call that shows it.
            ApplicationManager.getApplication().invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project, page) }
            lateinit var dialog: SettingsDialog
            // The dialog is captured through focus inside the wait, and the wait ends only once
            // its selected page is an instance of page.
            TestHost.waitUntil("settings page shown") { SettingsDialog.findInstanceFromFocus()?.also { dialog = it }?.let { page.isInstance(it.selectedConfigurable) } == true }
            edt {
                user(dialog.rootPane)
                all(dialog.rootPane).filterIsInstance<JButton>().first { it.text == "OK" }.doClick()
            }
            // Waits for the dialog to be disposed, so the steps after it run with the settings
            // that OK applied.
            TestHost.waitUntil("settings closed") { dialog.isDisposed }
        }
    }

    /**
     * Reached through the current session controller on each read, so it follows whichever session
     * is current.
     */
    private val workingSet get() = sessions.currentSessionController.component.inputPanel.workingSetPanel.workingSetViewModel

    @Test
    @Order(1)
    fun `Agent turns call the client tools - create_file as a pending edit, get_errors, run_in_terminal in the background and get_terminal_output`() {
        send("create hello.py that prints hi")
        // Both conditions must hold: hello.py is listed in the working set, and the set still has
        // pending updates. The file already exists on disk while pending, as the assert below
        // checks.
        TestHost.waitUntil("hello.py pending", 30_000) { workingSet.workingSetFiles.any { it.name == "hello.py" } && workingSet.hasPendingUpdates }
        TestHost.waitUntil("answer shown") { texts(sessions.component).contains("waiting for you to accept") }
        assertTrue(File(project.basePath, "hello.py").exists())

        send("check errors in calc.py")
        TestHost.waitUntil("errors checked", 30_000) { texts(sessions.component).contains("No errors found") }
        send("check errors in Calc.java")
        // each error with its file and line, then the compiler's message
        val missingSemicolon = Regex("Calc\\.java\\W*line 2: ';' expected")
        TestHost.waitUntil("syntax error found", 30_000) { missingSemicolon.containsMatchIn(texts(sessions.component)) }

        // \$ keeps Kotlin from reading a template, so the shell receives $((5*5)). Only a shell
        // that evaluated it prints cyvotia-25.
        send("run echo cyvotia-\$((5*5)) in the background")
        // The command waits for confirmation, so the Allow card must appear before click can find
        // a button.
        TestHost.waitUntil("confirmation card", 30_000) { buttons("Allow").isNotEmpty() }
        click("Allow")
        TestHost.waitUntil("background output read back", 30_000) { texts(sessions.component).contains("cyvotia-25") }
    }

    @Test
    @Order(2)
    fun `the pending edit shows as a diff in the editor and Accept All writes it`() {
        // refreshAndFind makes the file system see hello.py, which test 1 created on disk.
        val hello = LocalFileSystem.getInstance().refreshAndFindFileByPath("${project.basePath}/hello.py")!!
        TestHost.waitUntil("hello.py diff shown") { DiffService.getInstance(project).hasPendingDiff(hello) }
        // Answers 0 to any message dialog Accept All shows. It is reset in finally so that later
        // dialogs are not answered.
        Messages.setTestAnswerer { _, _, _ -> 0 }
        try {
            click("Accept All")
        } finally {
            Messages.setTestAnswerer(null)
        }
        TestHost.waitUntil("no pending diff") { !DiffService.getInstance(project).hasPendingDiff(hello) && !workingSet.hasPendingUpdates }
        // trimEnd drops the trailing newline, so only the printed line is compared.
        assertEquals("print(\"hi\")", FileDocumentManager.getInstance().getDocument(hello)!!.text.trimEnd())
    }

    @Test
    @Order(3)
    fun `run_in_terminal asks first and Allow brings the output back, a sensitive file asks and Skip skips, a user's rule auto-approves it, auto-approve asks no more`() {
        // 6*7 is evaluated by the shell, so the answer must contain cyvotia-42.
        send("run echo cyvotia-\$((6*7))")
        TestHost.waitUntil("confirmation card", 30_000) { buttons("Allow").isNotEmpty() }
        click("Allow")
        TestHost.waitUntil("output in the answer", 30_000) { texts(sessions.component).contains("cyvotia-42") }

        send("create .idea/notes.txt that says hi") // matches the default edit rule **/.idea/**/*
        TestHost.waitUntil("sensitive file card", 30_000) { buttons("Skip").isNotEmpty() }
        click("Skip")
        TestHost.waitUntil("skipped in the answer", 30_000) { texts(sessions.component).contains("You skipped") }
        assertFalse(File(project.basePath, ".idea/notes.txt").exists())
        send("create .env.local that says hi") // matches the server's default rule **/.env*, which the settings do not hold
        TestHost.waitUntil("sensitive file card for the server's rule", 30_000) { buttons("Skip").isNotEmpty() }
        click("Skip")
        // Splitting on "You skipped" gives 3 parts only when the phrase occurs twice: once for
        // .idea/notes.txt and once for .env.local.
        TestHost.waitUntil("skipped in the answer", 30_000) { texts(sessions.component).split("You skipped").size == 3 }
        assertFalse(File(project.basePath, ".env.local").exists())
        // the user's rules follow the defaults, and the last rule matching the file decides
        editSettings(ChatConfigurable::class.java) { root ->
            DialogWrapper.setTestExitCodeProvider { dialog -> all(dialog.contentPane).filterIsInstance<JTextField>().first().text = "**/.env*"; DialogWrapper.OK_EXIT_CODE }
            try {
                all(root).filterIsInstance<ActionButton>().first { it.action.templatePresentation.text == EditAutoApproveSection.Text.ADD_TITLE }.click()
            } finally {
                DialogWrapper.setTestExitCodeProvider(null)
            }
        }
        send("create .env.prod that says hi")
        TestHost.waitUntil("created without asking", 30_000) { texts(sessions.component).contains("Create .env.prod so that it prints") }
        // The edit is still pending in the working set, so Accept All is pressed with the message
        // dialog answered.
        Messages.setTestAnswerer { _, _, _ -> 0 }
        try {
            click("Accept All")
        } finally {
            Messages.setTestAnswerer(null)
        }
        TestHost.waitUntil(".env.prod accepted") { !workingSet.hasPendingUpdates }

        // doClick toggles the auto-approve checkbox, so the result depends on the state the
        // earlier steps left.
        editSettings(ChatConfigurable::class.java) { root -> all(root).filterIsInstance<JCheckBox>().first { it.text == ChatConfigurable.Text.TOOL_CONFIRM_AUTO_APPROVE_LABEL }.doClick() }
        send("run echo cyvotia-\$((6*8))")
        TestHost.waitUntil("output without asking", 30_000) { texts(sessions.component).contains("cyvotia-48") }
        // Checked after the output arrives, so no confirmation card was shown for this command.
        assertTrue(buttons("Allow").isEmpty())
        // Single quotes keep the pipe from acting as a shell pipe. $((6*5)) gives 30, hence the
        // expected "cyvotia|é30".
        send("run echo 'cyvotia|é'\$((6*5))") // the output keeps its pipe and accent
        TestHost.waitUntil("output kept whole", 30_000) { texts(sessions.component).contains("cyvotia|é30") }
    }

    @Test
    @Order(4)
    fun `a tool turned off in the Tools popup is not called and stays off`() {
        // Runs when the Tools dialog opens. It finds the run_in_terminal label, goes two parents
        // up to its row, toggles the first checkbox there, and returns OK.
        DialogWrapper.setTestExitCodeProvider { dialog ->
            val label = all(dialog.contentPane).first { it is JLabel && it.text == "run_in_terminal" }
            all(label.parent.parent).filterIsInstance<JCheckBox>().first().doClick()
            DialogWrapper.OK_EXIT_CODE
        }
        try {
            edt { all(sessions.component).filterIsInstance<ActionButton>().first { it.action.templatePresentation.text == "MCP Tools" }.click() }
            // Waits until the tool store itself reports the built-in tool as disabled, not only
            // the checkbox.
            TestHost.waitUntil("run_in_terminal off") { ConversationToolStoreService.getInstance().getBuiltInTools().any { it.name == "run_in_terminal" && !it.isEnabled } }
        } finally {
            DialogWrapper.setTestExitCodeProvider(null)
        }
        Thread.sleep(500)
        // 6*9 would print cyvotia-54, so its absence below means the command never ran.
        send("run echo cyvotia-\$((6*9))")
        TestHost.waitUntil("answer without running", 30_000) { texts(sessions.component).contains("turned off for this mode") }
        assertFalse(texts(sessions.component).contains("cyvotia-54"))
    }

    @Test
    @Order(5)
    fun `a file added to the working set is edited by the agent, kept with the session, accepted per file or discarded all`() {
        val calc = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/calc.py")!!
        edt {
            // the project view's popup menu on the selected file
            val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(LangDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(calc)).build()
            // The data context holds the project and one selected file, the way the project view's
            // popup would supply them. The action is invoked with that popup's place.
            ActionUtil.invokeAction(ActionManager.getInstance().getAction("copilot.addToWorkingSet"), context, ActionPlaces.PROJECT_VIEW_POPUP, null, null)
        }
        // The file is added through the action, before the agent request is sent.
        TestHost.waitUntil("calc.py in the working set") { calc in workingSet.workingSetFiles }
        send("add a docstring to add in calc.py")
        TestHost.waitUntil("calc.py pending", 30_000) { workingSet.hasChanges(calc) }
        TestHost.waitUntil("answer shown") { texts(sessions.component).contains("Document add in calc.py") }
        // Presses the first showing per-file Accept button, not Accept All.
        edt { all(sessions.component).filterIsInstance<ActionButton>().first { it.isShowing && it.action.templatePresentation.text == "Accept" }.click() }
        // Both the working-set change and the pending diff must be gone before the text is
        // checked.
        TestHost.waitUntil("accepted") { !workingSet.hasChanges(calc) && !DiffService.getInstance(project).hasPendingDiff(calc) }
        val documented = "def add(a, b):\n    \"\"\"Return a + b.\"\"\"\n    return a + b\n"
        assertEquals(documented, FileDocumentManager.getInstance().getDocument(calc)!!.text)

        send("rename add to plus in calc.py")
        TestHost.waitUntil("calc.py pending again", 30_000) { workingSet.hasChanges(calc) }
        // Reads the stored session with runBlocking. An item with calc.py's url in any state other
        // than NoChange shows the pending rename was stored.
        TestHost.waitUntil("pending item stored with the session") {
            runBlocking { AgentSessionPersistenceService.getInstance(project).getSession(sessions.currentSession.id) }!!
                .workingSet.any { it.fileUrl == calc.url && it.state !is PersistedAgentWorkingSetItemState.NoChange }
        }
        Messages.setTestAnswerer { _, _, _ -> 0 } // Yes, Discard
        try {
            click("Discard All")
        } finally {
            Messages.setTestAnswerer(null)
        }
        // Discard All takes the file back to the accepted docstring version, not to CALC_PY.
        TestHost.waitUntil("discarded") { !workingSet.hasChanges(calc) && FileDocumentManager.getInstance().getDocument(calc)!!.text == documented }
    }

    @Test
    @Order(6)
    fun `with the built-in diff mode the edit opens in a diff tab whose Accept All writes it`() {
        // first throws unless a combo currently shows "Copilot (Modern Inline)", so this relies on
        // that being the selection left before this test.
        editSettings(ChatConfigurable::class.java) { root -> all(root).filterIsInstance<JComboBox<*>>().first { it.selectedItem == "Copilot (Modern Inline)" }.selectedItem = "Classic (Built-in)" }
        val calc = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/calc.py")!!
        send("rename add to plus in calc.py")
        // The click happens inside the wait. ?.click() yields Unit, which is non-null, once a
        // showing Accept All is found, so the wait ends right after the click.
        TestHost.waitUntil("Accept All clicked in the diff tab", 30_000) {
            all(FileEditorManager.getInstance(project).selectedEditors.first().component).filterIsInstance<ActionButton>()
                .firstOrNull { it.isShowing && it.action.templatePresentation.text == "Accept All" }?.click() != null
        }
        // Also waits for every chain diff tab to close, not only for the pending diff to clear.
        TestHost.waitUntil("accepted and the tab closed") { !BuiltInDiffService.getInstance(project).hasPendingDiff(calc) && FileEditorManager.getInstance(project).openFiles.none { it is ChainDiffVirtualFile } }
        // The rename is applied on top of the docstring from test 5, since Discard All left
        // calc.py at that version.
        assertEquals("def plus(a, b):\n    \"\"\"Return a + b.\"\"\"\n    return a + b\n", FileDocumentManager.getInstance().getDocument(calc)!!.text)
    }

    @Test
    @Order(7)
    fun `a language server started again after its process died gets the client tools, and an Agent edit works`() {
        // After the kill, sign-in and Agent mode are redone in the same order as in start.
        TestUser.killLanguageServer()
        TestUser.signInAgain(sessions)
        chooseAgentMode()
        send("create bye.py that prints bye")
        // Waits for the answer text, then checks that the file exists on disk.
        TestHost.waitUntil("bye.py created", 30_000) { texts(sessions.component).contains("Create bye.py so that it prints") }
        assertTrue(File(project.basePath, "bye.py").exists())
    }
}
