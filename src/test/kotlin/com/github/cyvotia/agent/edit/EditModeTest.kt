package com.github.cyvotia.agent.edit

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.chatMode.component.ChatModeComboBox
import com.github.cyvotia.agent.chatMode.component.ChatModeItem
import com.github.cyvotia.agent.edit.input.CopilotEditInputTextArea
import com.github.cyvotia.agent.edit.input.CopilotEditInputWorkingSetPanel
import com.github.cyvotia.agent.edit.message.RestoreAction
import com.github.cyvotia.agent.edit.session.persistence.editSessionPersistenceService
import com.github.cyvotia.agent.edit.message.UndoRestoreAction
import com.github.cyvotia.agent.edit.window.actions.NewEditConversationAction
import com.github.cyvotia.chat.window.CopilotChatSessionPanel
import com.intellij.idea.StandInHost
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindowManager
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import com.github.cyvotia.TestUser.texts
import com.github.cyvotia.TestUser.edt
import com.github.cyvotia.TestUser.all

/** The Edit card, its working set, its turns as diffs, and a new Edit session. */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class EditModeTest {
    companion object {
        private const val CALC_PY = "def add(a, b):\n    return a + b\n"
        private const val DOCUMENTED = "def add(a, b):\n    \"\"\"Return a + b.\"\"\"\n    return a + b\n"
        lateinit var project: Project
        lateinit var calc: VirtualFile

        @JvmStatic
        @BeforeAll
        fun start() {
            System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
            project = TestHost.start(mapOf("calc.py" to CALC_PY))
            calc = LocalFileSystem.getInstance().findFileByPath("${project.basePath}/calc.py")!!
            TestUser.run("copilot.chat.open")
            TestUser.signIn()
            TestHost.waitUntil("Edit mode chosen") {
                val box = all(cards.contents.getValue("AskAndAgent")).filterIsInstance<ChatModeComboBox>().first()
                box.selectedItem = (0 until box.itemCount).map(box::getItemAt).first { it is ChatModeItem.Mode && it.mode.name == "Edit" }
                cards.currentContentName == "Edit"
            }
        }

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()

        val cards get() = ToolWindowManager.getInstance(project).getToolWindow("GitHub Copilot Chat")!!.contentManager.contents.first().component as CopilotChatSessionPanel
        val editCard get() = cards.contents.getValue("Edit")
        val workingSet get() = all(editCard).filterIsInstance<CopilotEditInputWorkingSetPanel>().first().workingSetViewModel

        fun send(text: String) = TestUser.send(editCard, text, CopilotEditInputTextArea::class.java)

        val document get() = FileDocumentManager.getInstance().getDocument(calc)!!
        fun click(which: (ActionButton) -> Boolean) = edt { all(editCard).filterIsInstance<ActionButton>().first { it.isShowing && which(it) }.click() }

        fun find(group: AnAction, text: String): AnAction? =
            if (group.templatePresentation.text == text) group else (group as? ActionGroup)?.getChildren(null)?.firstNotNullOfOrNull { find(it, text) }

        /** Runs the item [text] of the editor's context menu on [file]. */
        fun editorMenu(text: String, file: VirtualFile) = edt {
            val action = find(ActionManager.getInstance().getAction("EditorPopupMenu"), text)!!
            val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(LangDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(file))
                .add(LangDataKeys.VIRTUAL_FILE, file).build()
            ActionUtil.invokeAction(action, context, ActionPlaces.EDITOR_POPUP, null, null)
        }
    }

    @Test
    @Order(1)
    fun `the editor menu adds a file to the Edit working set`() {
        TestUser.openEditor(project, "calc.py", 0)
        editorMenu("Add File to Working Set in Edits", calc)
        TestHost.waitUntil("calc.py in the Edit working set") { calc in workingSet.workingSetFiles }
    }

    @Test
    @Order(2)
    fun `an Edit turn proposes the edit of a working-set file as a diff, accepted per file`() {
        send("add a docstring to add")
        TestHost.waitUntil("calc.py pending", 30_000) { workingSet.hasChanges(calc) }
        TestHost.waitUntil("description shown") { texts(editCard).contains("I propose 1 edit") }
        click { it.action.templatePresentation.text == "Accept" }
        TestHost.waitUntil("accepted") { !workingSet.hasChanges(calc) }
        assertEquals(DOCUMENTED, document.text)
        // the turn is kept in the Edit sessions' own store
        TestHost.waitUntil("turn stored") { project.editSessionPersistenceService().listAllSessions().any { session -> session.turns.isNotEmpty() } }
    }

    @Test
    @Order(3)
    fun `Restore reverts to the message, Undo Restore brings it back, and a new session asks about pending changes`() {
        Messages.setTestAnswerer { _, _, _ -> 0 } // Restore
        try {
            click { it.action is RestoreAction }
        } finally {
            Messages.setTestAnswerer(null)
        }
        TestHost.waitUntil("restored") { document.text == CALC_PY && !texts(editCard).contains("I propose 1 edit") }
        click { it.action is UndoRestoreAction }
        TestHost.waitUntil("restore undone") { texts(editCard).contains("I propose 1 edit") }

        send("rename add to plus")
        TestHost.waitUntil("calc.py pending", 30_000) { workingSet.hasChanges(calc) }
        TestUser.awaitTurnEnd() // a user discards once the edit has been written, not while its lines stream in
        Messages.setTestAnswerer { _, _, _ -> Messages.NO } // Discard
        try {
            click { it.action is NewEditConversationAction }
        } finally {
            Messages.setTestAnswerer(null)
        }
        TestHost.waitUntil("new session without the change") { !workingSet.hasChanges(calc) && !texts(editCard).contains("I propose 1 edit") }
        assertEquals(CALC_PY, document.text)
    }

    @Test
    @Order(4)
    fun `an edit of the last line keeps the file's final newline, pending and after Discard`() {
        editorMenu("Add File to Working Set in Edits", calc)
        TestHost.waitUntil("calc.py in the Edit working set") { calc in workingSet.workingSetFiles }
        send("replace \"a + b\" with \"b + a\" in calc.py")
        TestHost.waitUntil("the edit pending with its final newline", 30_000) { document.text == CALC_PY.replace("a + b", "b + a") }
        TestUser.awaitTurnEnd()
        click { it.action.templatePresentation.text == "Discard" }
        TestHost.waitUntil("discarded") { !workingSet.hasChanges(calc) }
        assertEquals(CALC_PY, document.text)
    }

    @Test
    @Order(5)
    fun `an edit of every line keeps the file's final newline, pending and after Discard`() {
        send("rename a to x in calc.py")
        TestHost.waitUntil("the edit pending with its final newline", 30_000) { document.text == "def add(x, b):\n    return x + b\n" }
        TestUser.awaitTurnEnd()
        click { it.action.templatePresentation.text == "Discard" }
        TestHost.waitUntil("discarded") { !workingSet.hasChanges(calc) }
        assertEquals(CALC_PY, document.text)
    }
}
