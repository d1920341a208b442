/*
 * Drives the settings Customization page against one signed-in host whose workspace already holds
 * main.py, a workspace instructions file and a Python instructions file. Page buttons are found by
 * text and index and clicked on the EDT. Name prompts are answered from the names map by their
 * title, and a files dialog that a click opens runs the test's code through the DialogWrapper
 * exit-code hook and is then cancelled. The tests check the written files against the bundled
 * templates, check that they open in an editor, and check how the chat uses them: instructions in
 * answers, prompt files as slash commands and agent files as modes.
 */
package com.github.cyvotia.customization

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.template.PromptTemplateList
import com.github.cyvotia.api.ExampleChatClient
import com.github.cyvotia.customization.dialog.GlobalCustomizeFilesDialog
import com.github.cyvotia.customization.dialog.WorkspaceCustomizeFilesDialog
import com.github.cyvotia.settings.customization.CustomizationConfigurable
import com.github.cyvotia.chat.conversation.agent.tool.dialog.ToolsDialog
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Window
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.text.JTextComponent
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.github.cyvotia.TestUser.edt
import com.github.cyvotia.TestUser.all

/** The Customization page creates instruction, prompt and agent files from their templates. */
@TestMethodOrder(MethodOrderer.MethodName::class) // the agent page lists tester.agent.md before writer.agent.md is written
class CustomizationFilesTest {
    companion object {
        lateinit var project: Project
        /**
         * Answers to the name prompts, keyed by prompt title; a test may change an entry before
         * its next click, as the prompt test does for the global file and the location.
         */
        private val names = mutableMapOf("New Instructions File" to "style", "New Prompt File" to "review", "New Agent File" to "tester")

        @JvmStatic @BeforeAll
        fun start() {
            // With the window shown, editors paint their lenses, so a click can reach one.
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            copilotConfigPath.toFile().deleteRecursively() // global files of an earlier run
            project = TestHost.start(mapOf(
                "main.py" to "def hello():\n    print(\"hi\")\n",
                ".github/copilot-instructions.md" to "Answer briefly.\n",
                ".github/instructions/py.instructions.md" to "---\napplyTo: '**/*.py'\n---\nUse type hints.\n",
            ))
            TestUser.signIn() // the agents section and the chat need a signed-in account
            // Every message whose title is not in names is answered YES.
            Messages.setTestAnswerer { title, _, _ -> names[title] ?: Messages.YES }
        }

        @JvmStatic @AfterAll
        fun stop() {
            // Clears the answerer before the host stops, so it reaches no later test class.
            Messages.setTestAnswerer(null)
            TestHost.stop()
        }

        /**
         * The global customization files live in github-copilot under XDG_CONFIG_HOME; Path.of
         * throws if that variable is unset.
         */
        val copilotConfigPath: Path get() = Path.of(System.getenv("XDG_CONFIG_HOME"), "github-copilot")

        /**
         * Reads the bundled template that a new file must equal; !! fails the test if the resource
         * is missing.
         */
        fun template(name: String) = CustomizationFile::class.java.getResource("/customization/$name")!!.readText()
    }

    private fun path(relative: String): Path = Path.of(project.basePath!!, relative)

    /** Opens the Customization page and lets [user] act on it; the page closes when a button opens a file, else here. */
    private fun onPage(user: (Component) -> Unit) {
        // invokeLater, because the modal settings dialog blocks the call until it closes, and the
        // test must go on meanwhile.
        ApplicationManager.getApplication().invokeLater { ShowSettingsUtil.getInstance().showSettingsDialog(project) }
        lateinit var dialog: SettingsDialog
        // The dialog is taken from the focus once it has opened.
        TestHost.waitUntil("the settings dialog is open") { SettingsDialog.findInstanceFromFocus()?.also { dialog = it } != null }
        TestHost.waitUntil("the Customization page is shown") {
            // Selecting is repeated until the dialog reports the Customization page as selected.
            val page = dialog.settings.find(CustomizationConfigurable::class.java)!!
            dialog.settings.select(page)
            dialog.selectedConfigurable === page
        }
        try {
            user(dialog.rootPane)
        } finally {
            // Cancelled here unless a button already closed it, so a failing user block still
            // leaves no dialog open.
            edt { if (!dialog.isDisposed) dialog.doCancelAction() }
        }
        TestHost.waitUntil("the settings dialog is closed") { dialog.isDisposed }
    }

    /** Clicks the page's [index]th button named [text]; a files dialog it opens runs [inDialog]. */
    private fun clickOnPage(text: String, index: Int, inDialog: (DialogWrapper) -> Unit = {}) = onPage { page ->
        DialogWrapper.setTestExitCodeProvider { inDialog(it); DialogWrapper.CANCEL_EXIT_CODE }
        // The hook hands each dialog shown during the click to inDialog and answers Cancel; it is
        // cleared in finally so it affects only this click.
        try {
            // index chooses among buttons with the same text; the tests use Workspace 1 for
            // instruction files, 2 for the commit instructions file, 3 for prompt files and 4 for
            // agent files.
            edt { all(page).filterIsInstance<JButton>().filter { it.text == text }[index].doClick() }
        } finally {
            DialogWrapper.setTestExitCodeProvider(null)
        }
    }

    /** In a files dialog: the files listed, then a click on the files table's Add button. */
    private fun addFile(dialog: DialogWrapper): List<String> {
        // The files table is the one whose first column name starts with File; its rows are read
        // before Add, so the result lists only files that already existed.
        val table = all(dialog.contentPanel).filterIsInstance<JTable>().first { it.getColumnName(0).startsWith("File") }
        val listed = (0 until table.rowCount).map { table.getValueAt(it, 0).toString() }
        // In the workspace dialog a new file goes to the location selected first.
        all(dialog.contentPanel).filterIsInstance<JTable>().firstOrNull { it.getColumnName(0) == "Location" }?.setRowSelectionInterval(0, 0)
        // last picks the files table's Add where the dialog also has a locations Add before it.
        all(dialog.contentPanel).filterIsInstance<JButton>().last { it.toolTipText == "Add" }.doClick()
        return listed
    }

    private fun assertOpened(file: Path) = TestHost.waitUntil("$file is open") {
        FileEditorManager.getInstance(project).openFiles.any { Path.of(it.path) == file }
    }

    @Test
    fun `instruction files are listed, created from the template and opened, and answers follow the instructions`() {
        var listed = emptyList<String>()
        clickOnPage("Workspace", 1) { listed = addFile(it as WorkspaceCustomizeFilesDialog) }
        // Only the existing file under .github/instructions is listed, not
        // .github/copilot-instructions.md.
        assertEquals(listOf(".github/instructions/py.instructions.md"), listed)
        // style is the answer to the New Instructions File prompt, and the file gets the
        // .instructions.md suffix in .github/instructions.
        val style = path(".github/instructions/style.instructions.md")
        assertEquals(template("default.instructions.md"), style.readText())
        assertOpened(style)
        clickOnPage("Workspace", 2)
        assertOpened(path(".github/git-commit-instructions.md"))

        val mark = TestUser.logMark()
        copilotConfigPath.resolve("global-copilot-instructions.md").writeText("Prefer tabs.\n")
        // The mark limits the log search to lines written after the global file changed; the wait
        // allows 10 seconds.
        TestHost.waitUntil("the edited instructions are pushed", 10_000) { TestUser.logSince(mark).contains("configuration updated") }
        ExampleChatClient(project).ask("What does hello print?", LocalFileSystem.getInstance().findFileByNioFile(path("main.py"))!!)
        val session = project.service<CopilotAgentSessionManager>().component
        // Joins the session's text, strips tags and backticks, turns both quote entities into
        // quotes and collapses whitespace, so the answer can be matched as plain text.
        fun shown() = all(session).joinToString("\n") { (it as? JTextComponent)?.text ?: (it as? JLabel)?.text ?: "" }
            .replace(Regex("<[^>]+>|`"), "").replace("&quot;", "\"").replace("&#34;", "\"").replace(Regex("\\s+"), " ")
        TestHost.waitUntil("the answer names the instructions") { shown().contains("Following 4 instruction files") }
        // Four files in this order: the workspace file, the global file written above, the Python
        // file matching main.py and the style file, whose quoted text is the template's.
        val applied = "Following 4 instruction files: .github/copilot-instructions.md (\"Answer briefly.\"), " +
            "global-copilot-instructions.md (global) (\"Prefer tabs.\"), .github/instructions/py.instructions.md (\"Use type hints.\"), " +
            ".github/instructions/style.instructions.md (\"Write instructions here that the assistant follows for the matching files.\")."
        assertTrue(shown().contains(applied), shown())
    }

    @Test
    fun `workspace and global prompt files are created from the template and opened, then are slash commands with those of an added location`() {
        // A folder with its own prompt file, added below as a location through the Add Location
        // prompt, which names answers with team.
        Files.createDirectories(path("team"))
        path("team/lint.prompt.md").writeText("Check the style.\n")
        names["Add Location"] = "team"
        // In the prompts dialog, addFile creates review with the files table's Add, and the first
        // Add, the locations' one, then adds team.
        clickOnPage("Workspace", 3) {
            addFile(it as WorkspaceCustomizeFilesDialog)
            all(it.contentPanel).filterIsInstance<JButton>().first { button -> button.toolTipText == "Add" }.doClick() // the locations' Add
        }
        val workspace = path(".github/prompts/review.prompt.md")
        assertEquals(template("default.prompt.md"), workspace.readText())
        assertOpened(workspace)
        names["New Prompt File"] = "check"
        val mark = TestUser.logMark()
        // Global's fourth button writes the prompt file into the global folder under the name
        // check.
        clickOnPage("Global", 3) { addFile(it as GlobalCustomizeFilesDialog) }
        val global = copilotConfigPath.resolve("check.prompt.md")
        assertEquals(template("default.prompt.md"), global.readText())
        assertOpened(global)

        // The global file reaches the server with the pushed configuration, the workspace one from the folder.
        TestHost.waitUntil("the global prompt file is pushed", 10_000) { TestUser.logSince(mark).contains("configuration updated") }
        TestUser.run("copilot.chat.open")
        val input = all(project.service<CopilotAgentSessionManager>().component).filterIsInstance<CopilotAgentInputTextArea>().first()
        // Typing / brings up the prompt list; the wait searches every showing window for it.
        edt { input.text = "/" }
        TestHost.waitUntil("the slash popup lists the three prompt files") {
            val list = Window.getWindows().filter { it.isShowing }.flatMap(::all).filterIsInstance<PromptTemplateList>().firstOrNull()
            // containsAll allows other templates in the list besides the three prompt files.
            list != null && (0 until list.model.size).map { list.model.getElementAt(it).conversationPromptTemplate.id }.containsAll(listOf("review", "check", "lint"))
        }
        edt { input.text = "" }
    }

    @Test
    fun `model in an agent file's front matter is completed with the chat models`() {
        Files.createDirectories(path(".github/agents"))
        // An empty line sits between description and the closing ---, and the editor's caret goes
        // to its start.
        path(".github/agents/writer.agent.md").writeText("---\ndescription: 'Writes.'\n\n---\n")
        val editor = TestUser.openEditor(project, ".github/agents/writer.agent.md", "---\ndescription: 'Writes.'\n".length)
        fun type(text: String) = TestUser.type(editor.contentComponent, text)
        type("model:")
        TestHost.waitUntil("the colon pops up the models") {
            Window.getWindows().filter { it.isShowing }.flatMap(::all).any { it is JList<*> && (0 until it.model.size).any { i -> it.model.getElementAt(i).toString() == "Local stand-in chat pro (copilot)" } }
        }
        type(" ") // closes the popup and opens it again
        TestUser.choose("Local stand-in chat pro (copilot)")
        // The chosen model fills the empty line, and the rest of the file is unchanged.
        assertEquals("---\ndescription: 'Writes.'\nmodel: Local stand-in chat pro (copilot)\n---\n", editor.document.text)
    }

    @Test
    fun `a partly typed model in an agent file's front matter is completed`() {
        // Written at the workspace root rather than under .github/agents; the partial "Loc" is
        // typed before the model is chosen.
        path("reader.agent.md").writeText("---\ndescription: 'Reads.'\n\n---\n")
        val editor = TestUser.openEditor(project, "reader.agent.md", "---\ndescription: 'Reads.'\n".length)
        TestUser.type(editor.contentComponent, "model: Loc")
        TestUser.choose("Local stand-in chat pro (copilot)")
        assertEquals("---\ndescription: 'Reads.'\nmodel: Local stand-in chat pro (copilot)\n---\n", editor.document.text)
    }

    @Test
    fun `an agent file created from the page is listed, becomes a mode of the mode box and its lens opens the Tools popup`() {
        // The fourth Workspace button creates the agent file named tester, from names.
        clickOnPage("Workspace", 4)
        val agent = path(".github/agents/tester.agent.md")
        assertEquals(template("default.agent.md"), agent.readText())
        assertOpened(agent)
        onPage { page ->
            val table = all(page).filterIsInstance<JTable>().single { it.columnCount == 3 }
            assertEquals(listOf("tester"), (0 until table.rowCount).map { table.getValueAt(it, 0) })
        }
        TestHost.waitUntil("the mode is listed") { project.service<ChatModeService>().chatModes.value.any { it.name == "tester" } }
        TestUser.run("copilot.chat.open")
        TestHost.waitUntil("the mode box offers it") {
            all(project.service<CopilotAgentSessionManager>().component).filterIsInstance<ChatModeComboBox>().any { box ->
                (0 until box.itemCount).any { (box.getItemAt(it) as? ChatModeItem.Mode)?.mode?.name == "tester" }
            }
        }

        // In the file, a user edit brings the lens over "tools"; its click opens the Tools popup for this mode.
        val editor = FileEditorManager.getInstance(project).selectedTextEditor!!
        // Appending in a write command is the user edit; writing at the end leaves the front
        // matter as it was.
        edt { WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(editor.document.textLength, "\nAct as a tester.\n") } }
        var popup: ToolsDialog? = null
        // Keeps the ToolsDialog when one is shown and cancels every dialog.
        DialogWrapper.setTestExitCodeProvider { popup = it as? ToolsDialog; DialogWrapper.CANCEL_EXIT_CODE }
        try {
            TestHost.waitUntil("the lens opens the Tools popup") {
                // Each pass clicks 4 pixels in and halfway down every block inlay that has bounds,
                // since it is not known which inlay is the lens; the wait ends once a ToolsDialog
                // was caught.
                editor.inlayModel.getBlockElementsInRange(0, editor.document.textLength).forEach { inlay ->
                    val at = inlay.bounds ?: return@forEach
                    editor.contentComponent.dispatchEvent(MouseEvent(editor.contentComponent, MouseEvent.MOUSE_CLICKED, 0, 0, at.x + 4, at.y + at.height / 2, 1, false))
                }
                popup != null
            }
        } finally {
            DialogWrapper.setTestExitCodeProvider(null)
        }
        // Opening the popup and cancelling it leaves the agent file in place.
        assertTrue(Files.exists(agent))
    }
}
