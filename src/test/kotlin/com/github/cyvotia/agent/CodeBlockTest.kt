package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.agent.SessionHistoryTest.Companion.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.ask
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.message.codeblock.CodeBlockContainer
import com.github.cyvotia.agent.message.codeblock.CopyCodeBlockAction
import com.github.cyvotia.agent.message.codeblock.InsertCodeBlockAtCaretAction
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyEvent
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** J37: a code block of an answer is shown, copied, inserted at the caret and copied with Ctrl+C. */
class CodeBlockTest {
    companion object {
        private const val MAIN_PY = "def add(a, b):\n    return a + b\n"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    private fun clipboard(): String? = CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)

    @Test
    fun `the code block is copied, inserted at the caret and copied with Ctrl+C`() {
        val project = open(mapOf("main.py" to MAIN_PY))
        val editor = TestUser.openEditor(project, "main.py", MAIN_PY.length)
        ask(project, "What does add return?")
        val block = { all(project.service<CopilotAgentSessionManager>().component).filterIsInstance<CodeBlockContainer>().last() }
        TestHost.waitUntil("the code block shows the code") { block().codeBlockPanel.codeBlock.editorTextField.editor?.document?.text?.contains("return a + b") == true }
        val blockEditor = block().codeBlockPanel.codeBlock.editorTextField.editor!!
        val code = blockEditor.document.text
        val click = { action: Class<*> ->
            ApplicationManager.getApplication().invokeAndWait { all(block()).filterIsInstance<ActionButton>().first { action.isInstance(it.action) }.click() }
        }

        val mark = TestUser.logMark()
        click(CopyCodeBlockAction::class.java)
        assertEquals(code, clipboard())
        TestHost.waitUntil("the server hears of the copy") { TestUser.logSince(mark).contains("${code.length} of ${code.length} character(s) of code block 0 of turn") }

        click(InsertCodeBlockAtCaretAction::class.java)
        assertEquals(MAIN_PY + code, editor.document.text)
        TestHost.waitUntil("the server hears of the insert") { TestUser.logSince(mark).contains("inserted (toolbar)") }

        ApplicationManager.getApplication().invokeAndWait {
            blockEditor.selectionModel.setSelection(0, 10)
            val content = blockEditor.contentComponent
            content.dispatchEvent(KeyEvent(content, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx, KeyEvent.VK_C, 'c'))
        }
        assertEquals(code.substring(0, 10), clipboard())
        TestHost.waitUntil("the server hears of the keyboard copy") { TestUser.logSince(mark).contains("10 of ${code.length} character(s) of code block 0 of turn") && TestUser.logSince(mark).contains("copied (keyboard)") }
    }
}
