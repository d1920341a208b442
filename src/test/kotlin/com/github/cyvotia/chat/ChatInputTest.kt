/*
 * Exercises the chat input end to end against one shared host: slash and at popups, editor menu
 * commands, workspace file indexing, context chips from popups, paste and drops, model picking,
 * bring-your-own-key model management and content exclusion. The companion starts a non-headless
 * host with a fixed set of files, opens the chat, signs in and waits for the input; each test then
 * finds the input, session and picker again in the Swing tree through card(). Tests run in the
 * order of their @Order values and build on earlier state, such as the model that one test saves
 * in Manage Models and a later test deletes. UI work is posted to the event dispatch thread and
 * results are polled with TestHost.waitUntil, since answers and popups arrive asynchronously.
 */
package com.github.cyvotia.chat

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.input.CopilotAgentContextPanel
import com.github.cyvotia.agent.input.CopilotAgentInputTextArea
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.actions.SlashCommandAction
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.github.cyvotia.chat.input.byok.BYOKProviderTableModel
import com.github.cyvotia.chat.input.byok.BYOKTableModel
import com.intellij.ui.table.JBTable
import com.github.cyvotia.chat.input.ModelPickPanel
import com.github.cyvotia.chat.input.agent.RemoteAgentList
import com.github.cyvotia.chat.references.ReferenceAction
import com.github.cyvotia.agent.edit.workingSet.WorkingSetAction
import com.github.cyvotia.chat.contentExclusion.ContentExclusionStatusService
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.github.cyvotia.chat.window.CopilotChatSessionPanel
import com.github.cyvotia.template.PromptTemplateList
import com.intellij.idea.StandInHost
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.status.InspectionWidgetContentExclusionAction
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Dialog
import java.awt.Window
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JList
import javax.swing.text.StyleConstants
import com.intellij.ui.components.JBTextField
import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.docking.DockManager
import com.intellij.ui.docking.DockableContent
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTargetDropEvent
import java.awt.image.BufferedImage
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JTextField
import java.io.File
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
import com.github.cyvotia.TestUser.all

/** What the chat input offers, answered by the language server replacement. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ChatInputTest {
    companion object {
        private const val MAIN_PY = "def hello():\n    print(\"hi\")\n\ndef add(a, b):\n    return a + b\n"
        /**
         * Ends in an unfinished "API" with no newline, so a caret at KEYS_PY.length sits at the
         * end of that word, where the exclusion test asks for completions.
         */
        private const val KEYS_PY = "API_KEY = 'abc'\nAPI"
        private const val UTIL_PY = "class Helper:\n    def total(self, xs):\n        return sum(xs)\n"
        /**
         * A prompt file with front matter; the slash popup lists it as "review", and the answer
         * names review.prompt.md.
         */
        private const val REVIEW = "---\ndescription: Review the greeting\n---\nWhat does hello print?\n"
        lateinit var project: Project
        /**
         * Log position taken before the host starts, so the Manage models test can search
         * everything logged since then.
         */
        private var logMark = 0L

        @JvmStatic
        @BeforeAll
        fun start() {
            // Set before the host starts, because the tests look for showing windows, popups and
            // dialogs.
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            logMark = TestUser.logMark()
            // Everything under secrets/ matches the content-exclusion rule written beside it; each
            // other file holds a distinct symbol that an answer can quote.
            project = TestHost.start(mapOf("main.py" to MAIN_PY, "util.py" to UTIL_PY, ".github/prompts/review.prompt.md" to REVIEW,
                ".github/content-exclusion" to "# not for the model\nsecrets/**\n", "secrets/token.txt" to "API_TOKEN=abc\n", "secrets/keys.py" to KEYS_PY,
                "calc.py" to "def mul(a, b):\n    return a * b\n", "shapes.py" to "class Square:\n    pass\n",
                "dropped.py" to "def dropped_fn():\n    pass\n", "tab.py" to "def tab_fn():\n    pass\n"))
            TestUser.run("copilot.chat.open")
            TestUser.signIn()
            TestHost.waitUntil("chat shown") { all(card()).any { it is CopilotAgentInputTextArea && it.isShowing } }
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()

        private fun card(): Component {
            // Throws if the tool window, its first content or the "AskAndAgent" card is missing,
            // so the caller fails at once.
            val window = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")!!
            return (window.contentManager.contents.first().component as CopilotChatSessionPanel).contents.getValue("AskAndAgent")
        }
    }

    /**
     * Looked up again on every access, so it follows the card's current component tree.
     */
    private val input: CopilotAgentInputTextArea get() = all(card()).filterIsInstance<CopilotAgentInputTextArea>().first()
    /**
     * The session manager's component, whose text the answer checks read.
     */
    private val session: Component get() = project.service<CopilotAgentSessionManager>().component


    /**
     * Sends only a key press, with no typed character, straight to the input on the event dispatch
     * thread, and waits until it has been handled.
     */
    private fun key(code: Int) = ApplicationManager.getApplication().invokeAndWait {
        input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED))
    }

    private fun enter() = key(KeyEvent.VK_ENTER)

    /**
     * Sets the whole text at once on the event dispatch thread; no key events are sent.
     */
    private fun type(text: String) = ApplicationManager.getApplication().invokeAndWait { input.text = text }

    /** Sends [question] once the input takes it (it refuses while the previous answer streams). */
    private fun ask(question: String) {
        type(question)
        // Enter is pressed again on each poll, so a press the input refuses is retried; an emptied
        // input counts as sent.
        TestHost.waitUntil("question sent") { enter(); input.text.isEmpty() }
    }

    /**
     * On timeout the error is rethrown with the session's whole text appended, which shows what
     * was answered instead.
     */
    private fun answered(what: String) = runCatching { TestHost.waitUntil("answer with \"$what\"") { texts(session).contains(what) } }
        .onFailure { throw AssertionError("${it.message} in:\n${texts(session)}") }.getOrThrow()

    /**
     * Searches the component trees of every showing window, so popups in their own windows are
     * found too; null while none is shown.
     */
    private inline fun <reified T : Component> popupList(): T? =
        Window.getWindows().filter { it.isShowing }.flatMap(::all).filterIsInstance<T>().firstOrNull()

    /**
     * first throws NoSuchElementException while the "GitHub Copilot" group or a matching child is
     * absent; the editor-scope test relies on this by wrapping the call in runCatching.
     */
    private fun editorMenuAction(match: (AnAction) -> Boolean): AnAction {
        val menu = ActionManager.getInstance().getAction("EditorPopupMenu") as DefaultActionGroup
        val copilot = menu.childActionsOrStubs.filterIsInstance<DefaultActionGroup>().first { it.templatePresentation.text == "GitHub Copilot" }
        return copilot.childActionsOrStubs.first(match)
    }

    private fun runFromEditorMenu(editor: Editor, action: AnAction) = ApplicationManager.getApplication().invokeAndWait {
        // Runs the action as if from the editor's popup menu, with the editor's component as its
        // context component.
        ActionManager.getInstance().tryToExecute(action, null, editor.contentComponent, "EditorPopup", true)
    }

    @Test
    @Order(2)
    fun `slash lists the server's commands and the workspace prompt files, and a chosen one is expanded and sent`() {
        TestUser.openEditor(project, "main.py", 0)
        type("/")
        TestHost.waitUntil("template popup") { popupList<PromptTemplateList>() != null }
        val list = popupList<PromptTemplateList>()!!
        // Ids of every template in the popup, the server's commands and the prompt files together.
        val ids = (0 until list.model.size).map { list.model.getElementAt(it).conversationPromptTemplate.id }
        assertTrue(ids.containsAll(listOf("explain", "review", "clear")), ids.toString())
        type("/rev")
        // Typing "/rev" narrows the list to the single match, which Enter then takes.
        TestHost.waitUntil("only review listed") { popupList<PromptTemplateList>()?.model?.size == 1 }
        enter()
        // The chosen template is inserted as its command with a trailing space, ready for more
        // text.
        assertEquals("/review ", input.text)
        ask(input.text)
        answered("Following the prompt file review.prompt.md")
        answered("print(\"hi\")")
    }

    @Test
    @Order(3)
    fun `an editor-scope command is in the editor context menu and runs on the current file`() {
        val editor = TestUser.openEditor(project, "main.py", 0)
        // The action may not be in the menu yet, so the lookup is retried until it stops throwing.
        TestHost.waitUntil("Explain in the editor menu") {
            runCatching { editorMenuAction { it is SlashCommandAction && it.templatePresentation.text == "Explain" } }.isSuccess
        }
        runFromEditorMenu(editor, editorMenuAction { it is SlashCommandAction && it.templatePresentation.text == "Explain" })
        answered("defines hello (line 1), add (line 4)")
    }

    @Test
    @Order(1)
    fun `at lists the server's agents and the chosen agent answers from the whole workspace`() {
        // A styled "/review" token leaves its style to the next text of the input; the restyle that
        // clears it from "@" must leave the agent popup open.
        type("/review")
        // Waits for the token's foreground style, so the restyle after "@" has a style to clear.
        TestHost.waitUntil("token styled") { input.styledDocument.getCharacterElement(0).attributes.isDefined(StyleConstants.Foreground) }
        type("")
        type("@")
        // Lets the restyle queued by the typing run, and what it queues in turn.
        repeat(2) { ApplicationManager.getApplication().invokeAndWait {} }
        TestHost.waitUntil("agent chosen from the popup") {
            popupList<RemoteAgentList>()?.also { list ->
                assertEquals("@workspace", list.model.getElementAt(0).inputText.trim())
                // A click at (5, 5) lands on the first row, the @workspace agent checked just
                // before.
                list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1))
            } != null
        }
        assertEquals("@workspace ", input.text)
        // The question follows the chosen agent, so the turn goes to @workspace.
        ask(input.text + "what does total return?")
        answered("Answering as @workspace")
        answered("return sum(xs)")
    }

    @Test
    @Order(4)
    fun `files created in the project folder are searched by the next workspace turn`() {
        // Written straight to disk, not through the IDE, so only the refresh below makes the file
        // known to it.
        Files.writeString(Path.of(project.basePath!!, "later.py"), "def later_only():\n    return 42\n")
        // The IDE sees the new file when it refreshes the folder; the plug-in tells the server within 3 s.
        LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!.refresh(false, true)
        Thread.sleep(4000)
        ask("@workspace where is later_only?")
        answered("def later_only():")

        // A folder renamed in the IDE takes its files along: the next turn searches them at their new place.
        Files.createDirectories(Path.of(project.basePath!!, "pkg"))
        Files.writeString(Path.of(project.basePath!!, "pkg/deep.py"), "def deep_only():\n    return 7\n")
        LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!.refresh(false, true)
        Thread.sleep(4000)
        val pkg = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/pkg")!!
        // The rename goes through the IDE's file system inside a write action on the event
        // dispatch thread, so the plug-in is told of the rename itself.
        ApplicationManager.getApplication().invokeAndWait { ApplicationManager.getApplication().runWriteAction { pkg.rename(this, "pkg2") } }
        Thread.sleep(4000)
        ask("@workspace where is deep_only?")
        answered("def deep_only():")
    }

    @Test
    @Order(5)
    fun `Reference File in Chat from the editor menu adds a chip and the answer reads the referenced file`() {
        val editor = TestUser.openEditor(project, "util.py", 0)
        // The action works on the editor it runs from, util.py here, as the chip check shows.
        runFromEditorMenu(editor, editorMenuAction { it is ReferenceAction })
        TestHost.waitUntil("chip shown") { all(card()).filterIsInstance<CopilotAgentContextPanel>().first().files.any { it.name == "util.py" } }
        // Switching to main.py shows that the answer reads util.py through the chip, not as the
        // current editor.
        TestUser.openEditor(project, "main.py", 0)
        ask("What does add return?")
        answered("util.py (referenced) defines Helper (line 1), total (line 2)")
    }

    @Test
    @Order(6)
    fun `the turn asks the IDE for the current editor and the answer names its selection`() {
        val editor = TestUser.openEditor(project, "main.py", 0)
        ApplicationManager.getApplication().invokeAndWait { editor.selectionModel.setSelection(editor.document.getLineStartOffset(3), editor.document.textLength) }
        ask("Is the selection right?")
        answered("The current editor shows main.py with lines 4-6 selected")
    }

    @Test
    @Order(7)
    fun `the picker lists the server's models and a premium one is enabled through its policy before it answers`() {
        val picker = all(card()).filterIsInstance<ModelPickPanel>().first()
        // Waits for the server's models, since the picker may not be filled yet.
        TestHost.waitUntil("models listed") { (0 until picker.itemCount).any { picker.getItemAt(it).model?.modelName == "Local stand-in chat pro" } }
        ApplicationManager.getApplication().invokeAndWait {
            picker.selectedItem = (0 until picker.itemCount).map(picker::getItemAt).first { it.model?.modelName == "Local stand-in chat pro" }
        }
        ask("What does hello print?")
        // The premium model is first offered with an Enable button in the session; clicking it
        // enables the model through its policy and lets the turn go on.
        TestHost.waitUntil("Enable offered") { all(session).any { it is JButton && it.text == "Enable" && it.isShowing } }
        ApplicationManager.getApplication().invokeAndWait { all(session).filterIsInstance<JButton>().first { it.text == "Enable" && it.isShowing }.doClick() }
        answered("Answered by Local stand-in chat pro")
        answered("Local stand-in chat pro \u00b7 1x")
    }

    @Test
    @Order(8)
    fun `a file the workspace's exclusion rules match shows the blocked status with its reason, the chat actions are disabled and it reaches no answer or completion`() {
        val editor = TestUser.openEditor(project, "secrets/token.txt", 0)
        // The content-exclusion status is an action button inside the editor's component.
        val widget = all(editor.component).filterIsInstance<ActionButton>().first { it.action is InspectionWidgetContentExclusionAction }
        TestHost.waitUntil("blocked status shown") { widget.isVisible && widget.presentation.icon == CopilotIcons.CopilotBlocked }
        ApplicationManager.getApplication().invokeAndWait {
            // A press and a release, as a real click sends them, bring up the reason for the
            // block.
            for (id in listOf(MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED)) {
                widget.dispatchEvent(MouseEvent(widget, id, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1))
            }
        }
        TestHost.waitUntil("reason shown") {
            Window.getWindows().filter { it.isShowing }.flatMap(::all).any { it is JLabel && it.isShowing && it.text.orEmpty().contains("Excluded by the rule \"secrets/**\"") }
        }
        // An event built from the editor's own data context, as the editor menu would build it, to
        // read the Reference action's enabled state.
        val event = AnActionEvent.createFromDataContext("EditorPopup", null, DataManager.getInstance().getDataContext(editor.contentComponent))
        ApplicationManager.getApplication().invokeAndWait { editorMenuAction { it is ReferenceAction }.update(event) }
        assertFalse(event.presentation.isEnabled)

        // The server keeps the file from the model: as the turn's current file, and for completions.
        ask("What is API_TOKEN?")
        answered("mention \"api_token\"")
        assertFalse(texts(session).contains("API_TOKEN=abc"))
        // With the caret after the trailing "API" of the excluded keys.py, no completions come
        // back.
        assertEquals(emptyList(), TestUser.useCompletions(TestUser.openEditor(project, "secrets/keys.py", KEYS_PY.length), 1))
        // nor for an Agent edit (the chat's mode): the file is not read, and the answer says why
        ask("rename API_KEY to SECRET in keys.py")
        answered("is excluded by content exclusion")
        // The file on disk still holds its original text, so the Agent edit wrote nothing.
        assertEquals(KEYS_PY, File(project.basePath, "secrets/keys.py").readText())
    }

    /**
     * First showing dialog with exactly this title, or null while none is up.
     */
    private fun dialog(title: String): Dialog? = Window.getWindows().filterIsInstance<Dialog>().firstOrNull { it.isShowing && it.title == title }
    /**
     * Clicks that open or close a modal dialog go through invokeLater: such a click on the event
     * dispatch thread does not return while the dialog it opens is showing, and the test thread
     * has to keep going to drive that dialog.
     */
    private fun later(action: () -> Unit) = ApplicationManager.getApplication().invokeLater(action)
    private fun button(window: Component, text: String) = all(window).filterIsInstance<JButton>().first { it.text == text && it.isShowing }

    @Test
    @Order(9)
    fun `Manage models in the picker saves a key and a provider model, and the model joins the picker under its name`() {
        // An "Unhandled method copilot/byok" log line would mean the server left the key and model
        // requests this test relies on unanswered.
        assertFalse(TestUser.logSince(logMark).contains("Unhandled method copilot/byok"))
        val picker = all(card()).filterIsInstance<ModelPickPanel>().first()
        val manage = openManageModelsOnOpenAi(picker)
        TestHost.waitUntil("key asked for") { all(manage).any { it is JButton && it.text == "Manage API Key..." && it.isShowing } }
        later { button(manage, "Manage API Key...").doClick() }
        TestHost.waitUntil("key dialog shown") { dialog("Manage API Key - OpenAI") != null }
        val keyDialog = dialog("Manage API Key - OpenAI")!!
        later { button(keyDialog, "Save").doClick() } // an empty key is refused by its field, the dialog stays
        TestHost.waitUntil("key asked again") { Window.getWindows().filter { it.isShowing }.flatMap(::all).any { it is JLabel && it.isShowing && it.text == "API Key is required" } }
        assertTrue(keyDialog.isShowing)
        // Fills the password field on the event dispatch thread; the dialog is still open after
        // the refused save.
        ApplicationManager.getApplication().invokeAndWait { all(keyDialog).filterIsInstance<JPasswordField>().first().text = "sk-test-0123456789abcdef" }
        later { button(keyDialog, "Save").doClick() }
        TestHost.waitUntil("key saved") { BYOKModelService().getBYOKApiKeys().any { it.providerName == "OpenAI" } }
        val shownKey = BYOKModelService().getBYOKApiKeys().first { it.providerName == "OpenAI" }.apiKey!!
        // The service gives the key back masked: for "sk-test-0123456789abcdef" the returned value
        // ends in "cdef" and holds none of the digits "0123456789".
        assertTrue(shownKey.endsWith("cdef") && !shownKey.contains("0123456789"), shownKey)
        later { button(manage, "Add Model...").doClick() }
        TestHost.waitUntil("add dialog shown") { dialog("Add Model - OpenAI") != null }
        val add = dialog("Add Model - OpenAI")!!
        ApplicationManager.getApplication().invokeAndWait {
            // The first two plain text fields in component order are taken as the model id and its
            // display name; the password field is filtered out.
            val (id, name) = all(add).filterIsInstance<JTextField>().filter { it !is JPasswordField }
            id.text = "my-own-model"
            name.text = "My Own Model"
        }
        later { button(add, "Save").doClick() }
        // The new model must appear under its display name while keeping its id and provider.
        TestHost.waitUntil("model in the picker by its name") {
            (0 until picker.itemCount).any { picker.getItemAt(it).model?.let { m -> m.modelName == "My Own Model" && m.id == "my-own-model" && m.providerName == "OpenAI" } == true }
        }
        later { button(manage, "OK").doClick() }
    }

    @Test
    @Order(12)
    fun `a provider model ticked off and then deleted in Manage models stays deleted after OK`() {
        // Depends on my-own-model, which the Manage models test saves when it runs earlier.
        val manage = openManageModelsOnOpenAi(all(card()).filterIsInstance<ModelPickPanel>().first())
        val models = all(manage).filterIsInstance<JBTable>().first { it.model is BYOKTableModel }
        // Rows are searched from index 1 on; null while the model is not listed yet.
        fun row() = (1 until models.rowCount).firstOrNull { (models.model as BYOKTableModel).getModelAt(it).modelId == "my-own-model" }
        TestHost.waitUntil("my-own-model listed") { row() != null }
        // Unticks the model in the first column before deleting it, the order the test name
        // describes.
        ApplicationManager.getApplication().invokeAndWait { models.model.setValueAt(false, row()!!, 0) }
        // The deletion's confirmation is answered Yes without being shown; the answerer is reset
        // right after so that later Messages calls show normally.
        Messages.setTestAnswerer { _, _, _ -> Messages.YES }
        ApplicationManager.getApplication().invokeAndWait {
            // The click goes to the centre of the row's second cell.
            val cell = models.getCellRect(row()!!, 1, true)
            models.dispatchEvent(MouseEvent(models, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.centerX.toInt(), cell.centerY.toInt(), 1, false, MouseEvent.BUTTON1))
        }
        Messages.setTestAnswerer(null)
        later { button(manage, "OK").doClick() }
        TestHost.waitUntil("Manage Models closed") { dialog("Manage Models") == null }
        // Runs whatever the dialog's closing queued on the event dispatch thread before the models
        // are read back.
        ApplicationManager.getApplication().invokeAndWait {}
        // Refreshes before reading, so the check sees the models as stored after OK.
        BYOKModelService().refreshBYOKModels()
        assertTrue(BYOKModelService().getBYOKModels().none { it.modelId == "my-own-model" })
    }

    /** Chooses Manage Models in [picker] and selects the OpenAI provider in the dialog it opens. */
    private fun openManageModelsOnOpenAi(picker: ModelPickPanel): Dialog {
        // Selecting the Manage Models item opens a modal dialog, hence invokeLater.
        later { picker.selectedItem = (0 until picker.itemCount).map(picker::getItemAt).first { it.isManageModels } }
        TestHost.waitUntil("Manage Models shown") { dialog("Manage Models") != null }
        val manage = dialog("Manage Models")!!
        val providers = all(manage).filterIsInstance<JBTable>().first { it.model is BYOKProviderTableModel }
        // Throws if OpenAI is not among the providers; selecting its row gives the dialog the key
        // and model controls the tests use.
        val openAi = (0 until providers.rowCount).first { (providers.model as BYOKProviderTableModel).getProviderAt(it).name == "OpenAI" }
        ApplicationManager.getApplication().invokeAndWait { providers.setRowSelectionInterval(openAi, openAi) }
        return manage
    }

    /** Double-clicks the row [name] of the context popup that is shown, as choosing it there does. */
    private fun pick(name: String) {
        // Indexes of rows whose LookupItem has this display name; rows of other types never match.
        fun rows(l: JList<*>) = (0 until l.model.size).filter { (l.model.getElementAt(it) as? LookupItem)?.displayName == name }
        var list: JList<*>? = null
        TestHost.waitUntil("$name listed") {
            // The list from the last poll is kept, so the click below goes to the popup that held
            // the name.
            list = Window.getWindows().filter { it.isShowing }.flatMap(::all).filterIsInstance<JList<*>>().firstOrNull { rows(it).isNotEmpty() }
            list != null
        }
        ApplicationManager.getApplication().invokeAndWait {
            list!!.selectedIndex = rows(list!!).first()
            // A double click after selecting the row chooses it; (5, 5) only has to land inside
            // the list.
            list!!.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1))
        }
    }

    /** Types [query] into the search field of the context popup that is shown. */
    private fun search(query: String) {
        // The popup's search box is told apart by its placeholder text beginning with "Search".
        fun field() = Window.getWindows().filter { it.isShowing }.flatMap(::all).filterIsInstance<JBTextField>().firstOrNull { it.emptyText.text.startsWith("Search") }
        TestHost.waitUntil("context popup shown") { field() != null }
        ApplicationManager.getApplication().invokeAndWait { field()!!.text = query }
    }

    @Test
    @Order(10)
    fun `files from the context popups, a pasted image and dropped files become chips and the answer reads them`() {
        TestUser.openEditor(project, "main.py", 0)
        val chips = all(card()).filterIsInstance<CopilotAgentContextPanel>().first()
        // "#" opens the file popup, and choosing calc.py puts a #file: token into the input.
        type("#")
        search("calc")
        pick("calc.py")
        assertEquals("#file:calc.py ", input.text)
        // The chip panel's Add context button opens the same kind of popup without typing into the
        // input.
        later { all(chips).filterIsInstance<ActionButton>().first { it.action.templatePresentation.description == "Add context\u2026" }.click() }
        search("shapes")
        pick("shapes.py")
        // A 3×2 image, which the answer reports back as "3×2 pixels".
        val image = BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB)
        Toolkit.getDefaultToolkit().systemClipboard.setContents(object : Transferable {
            override fun getTransferDataFlavors() = arrayOf(DataFlavor.imageFlavor)
            override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.imageFlavor
            override fun getTransferData(flavor: DataFlavor) = image
        }, null)
        ApplicationManager.getApplication().invokeAndWait {
            input.requestFocusInWindow()
            for (id in listOf(KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED)) {
                // Ctrl+V is sent as a press and a release to the focused input, which pastes the
                // clipboard image as the chip pasted_image_1.png.
                input.dispatchEvent(KeyEvent(input, id, System.currentTimeMillis(), KeyEvent.CTRL_DOWN_MASK, KeyEvent.VK_V, KeyEvent.CHAR_UNDEFINED))
            }
            // A file dragged from the project view or a file manager onto the input, and an editor tab dropped on the chat.
            val files = listOf(java.io.File(project.basePath, "dropped.py"))
            // Only getTransferable is overridden; the drop offers a single file in the file-list
            // flavour, as a file manager does.
            val drop = object : DropTargetDropEvent(input.dropTarget.dropTargetContext, java.awt.Point(5, 5), DnDConstants.ACTION_LINK, DnDConstants.ACTION_COPY_OR_MOVE) {
                override fun getTransferable() = object : Transferable {
                    override fun getTransferDataFlavors() = arrayOf(DataFlavor.javaFileListFlavor)
                    override fun isDataFlavorSupported(flavor: DataFlavor) = flavor == DataFlavor.javaFileListFlavor
                    override fun getTransferData(flavor: DataFlavor) = files
                }
            }
            input.dropTarget.drop(drop)
            val tab = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/tab.py")!!
            // Drops the tab.py content at the input's screen position, as dragging an editor tab
            // onto the chat does.
            DockManager.getInstance(project).drop(object : DockableContent<VirtualFile> {
                override fun getKey() = tab
                override fun getPreferredSize() = java.awt.Dimension(10, 10)
            }, input.locationOnScreen)
        }
        TestHost.waitUntil("chips shown") { chips.files.map { it.name }.containsAll(listOf("calc.py", "shapes.py", "pasted_image_1.png", "dropped.py", "tab.py")) }
        TestUser.openEditor(project, "main.py", 0)
        // The #file:calc.py token still in the input is sent with the question.
        ask(input.text + "what do these files define?")
        answered("calc.py (referenced) defines mul (line 1)")
        answered("shapes.py (referenced) defines Square (line 1)")
        answered("dropped.py (referenced) defines dropped_fn (line 1)")
        answered("tab.py (referenced) defines tab_fn (line 1)")
        answered("pasted_image_1.png (image/png, 3\u00d72 pixels)")
        // The chip chosen with "#" leaves with its #file: token, which the sent input no longer holds.
        TestHost.waitUntil("calc.py chip removed") { chips.files.none { it.name == "calc.py" } && chips.files.any { it.name == "shapes.py" } }
    }

    @Test
    @Order(11)
    fun `the picker shows once signed in again after a sign-out`() {
        TestUser.run("copilot.signOut")
        TestUser.signIn()
        TestHost.waitUntil("the picker shown") { all(card()).any { it is ModelPickPanel && it.isShowing } }
    }

    @Test
    @Order(12)
    fun `Add All Open Files in the context popup adds every open file`() {
        // Sixteen new files, all opened in editors, so Add All Open Files has many editors to add.
        val names = (1..16).map { "open$it.py" }
        names.forEach { Files.writeString(Path.of(project.basePath!!, it), "x = 1\n") }
        // Refreshes so that the IDE knows the files written to disk before they are opened.
        LocalFileSystem.getInstance().findFileByPath(project.basePath!!)!!.refresh(false, true)
        names.forEach { TestUser.openEditor(project, it, 0) }
        type("#")
        // An empty search leaves the popup's whole list, including the Add All Open Files entry.
        search("")
        var list: JList<*>? = null
        TestHost.waitUntil("Add All Open Files listed") {
            list = Window.getWindows().filter { it.isShowing }.flatMap(::all).filterIsInstance<JList<*>>()
                .firstOrNull { l -> (0 until l.model.size).any { l.model.getElementAt(it) is AddAllOpenFiles } }
            list != null
        }
        ApplicationManager.getApplication().invokeAndWait {
            list!!.selectedIndex = (0 until list!!.model.size).first { list!!.model.getElementAt(it) is AddAllOpenFiles }
            list!!.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1))
        }
        val chips = all(card()).filterIsInstance<CopilotAgentContextPanel>().first()
        // Other open files may add chips as well; only these sixteen are required.
        TestHost.waitUntil("every open file is a chip") { chips.files.map { it.name }.containsAll(names) }
    }

    @Test
    @Order(13)
    fun `a selection that holds an excluded file can't be added to the Edit working set`() {
        TestUser.openEditor(project, "secrets/token.txt", 0)
        val (main, token) = listOf("main.py", "secrets/token.txt").map { LocalFileSystem.getInstance().findFileByPath("${project.basePath}/$it")!! }
        // The working-set check depends on token.txt already being known as excluded.
        TestHost.waitUntil("token.txt excluded") { ContentExclusionStatusService().isExcluded(token.uri) }
        // A selection of main.py and the excluded token.txt, with main.py as the single current
        // file.
        val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project)
            .add(LangDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(main, token)).add(LangDataKeys.VIRTUAL_FILE, main).build()
        val event = AnActionEvent.createFromDataContext("EditorPopup", null, context)
        ApplicationManager.getApplication().invokeAndWait { editorMenuAction { it is WorkingSetAction }.update(event) }
        // One excluded file in the selection disables the action for the whole selection.
        assertFalse(event.presentation.isEnabled)
    }
}
