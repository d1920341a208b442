/*
 * Two tests, each starting its own host, which is stopped after every test. The first asks a
 * question about an open file and takes the answer's last code block. It copies the block with its
 * toolbar button, inserts it at the caret and copies part of it with the keyboard, checking the
 * clipboard, the editor text and the log lines written after a mark. The second asks through
 * inline chat in a shell script, sends the answer's block to a Terminal tab, and runs it there.
 */
package com.github.cyvotia.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.TestUser.all
import com.github.cyvotia.agent.SessionHistoryTest.Companion.ask
import com.github.cyvotia.agent.SessionHistoryTest.Companion.open
import com.github.cyvotia.agent.message.codeblock.CodeBlockContainer
import com.github.cyvotia.agent.message.codeblock.CopyCodeBlockAction
import com.github.cyvotia.agent.message.codeblock.InsertCodeBlockAtCaretAction
import com.github.cyvotia.agent.session.CopilotAgentSessionManager
import com.github.cyvotia.chat.inline.InlineChatService
import com.github.cyvotia.chat.message.codeblock.InsertIntoTerminalAction
import com.intellij.idea.StandInHost
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.event.KeyEvent
import kotlin.test.assertEquals
import javax.swing.JTextField
import org.jetbrains.plugins.terminal.ShellTerminalWidget
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test

/** A code block of an answer is shown, copied, inserted at the caret, copied with Ctrl+C and inserted into the Terminal. */
class CodeBlockTest {
    companion object {
        private const val MAIN_PY = "def add(a, b):\n    return a + b\n"
    }

    /**
     * AfterEach, because each test starts its own host.
     */
    @AfterEach
    fun stop() = TestHost.stop()

    /**
     * Read after each copy to compare with the block's text.
     */
    private fun clipboard(): String? = CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)

    @Test
    fun `the code block is copied, inserted at the caret and copied with Ctrl+C`() {
        val project = open(mapOf("main.py" to MAIN_PY))
        // The caret is at MAIN_PY.length, the end of the file, so the insert appends and the
        // expected text is MAIN_PY + code.
        val editor = TestUser.openEditor(project, "main.py", MAIN_PY.length)
        ask(project, "What does add return?")
        // A lambda, so that each call finds the last code block in the current component tree.
        val block = { all(project.service<CopilotAgentSessionManager>().component).filterIsInstance<CodeBlockContainer>().last() }
        TestHost.waitUntil("the code block shows the code") { block().codeBlockPanel.codeBlock.editorTextField.editor?.document?.text?.contains("return a + b") == true }
        val blockEditor = block().codeBlockPanel.codeBlock.editorTextField.editor!!
        val code = blockEditor.document.text
        val click = { action: Class<*> ->
            ApplicationManager.getApplication().invokeAndWait { all(block()).filterIsInstance<ActionButton>().first { action.isInstance(it.action) }.click() }
        }

        // Taken before the first action, so all three log checks below read only lines written
        // after it.
        val mark = TestUser.logMark()
        click(CopyCodeBlockAction::class.java)
        assertEquals(code, clipboard())
        // A full copy logs "n of n character(s)", where n is the block's length. "code block 0" is
        // the turn's first block.
        TestHost.waitUntil("the server hears of the copy") { TestUser.logSince(mark).contains("${code.length} of ${code.length} character(s) of code block 0 of turn") }

        click(InsertCodeBlockAtCaretAction::class.java)
        assertEquals(MAIN_PY + code, editor.document.text)
        TestHost.waitUntil("the server hears of the insert") { TestUser.logSince(mark).contains("inserted (toolbar)") }

        ApplicationManager.getApplication().invokeAndWait {
            // Selects offsets 0 to 10, so the keyboard copy yields the first 10 characters and
            // logs "10 of n".
            blockEditor.selectionModel.setSelection(0, 10)
            val content = blockEditor.contentComponent
            // menuShortcutKeyMaskEx supplies the platform's menu shortcut modifier, so this press
            // is that modifier plus C.
            content.dispatchEvent(KeyEvent(content, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx, KeyEvent.VK_C, 'c'))
        }
        assertEquals(code.substring(0, 10), clipboard())
        TestHost.waitUntil("the server hears of the keyboard copy") { TestUser.logSince(mark).contains("10 of ${code.length} character(s) of code block 0 of turn") && TestUser.logSince(mark).contains("copied (keyboard)") }
    }

    @Test
    fun `a shell code block of an answer goes into the Terminal, where Enter runs it`() {
        // Set before TestHost.start, as in the other tests that start with it.
        System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
        val project = TestHost.start(mapOf("hello.sh" to "echo hello from the script\n"))
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "hello.sh", 0)
        TestUser.runFromEditorMenu(editor, "Open Inline Chat")
        TestHost.waitUntil("the inline chat is open") { InlineChatService.getInlineChat(editor)?.inlay != null }
        ApplicationManager.getApplication().invokeAndWait {
            val input = InlineChatService.getInlineChat(editor)!!.chatInputPanel.inputComponent
            input.text = "How do I run hello.sh?"
            // The Enter key press sends the question typed into the inline chat input.
            input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
        }
        // A lambda, re-evaluated on each poll until the answer's block offers the Terminal action.
        val button = { all(InlineChatService.getInlineChat(editor)!!).filterIsInstance<ActionButton>().firstOrNull { it.action is InsertIntoTerminalAction } }
        TestHost.waitUntil("the sh block offers Insert into Terminal") { button() != null }
        ApplicationManager.getApplication().invokeAndWait { button()!!.click() }

        val terminal = { ToolWindowManager.getInstance(project).getToolWindow("Terminal")!!.contentManager.contents.first { it.displayName == "Copilot" }.component as ShellTerminalWidget }
        // The command is typed at the prompt but not run yet.
        TestHost.waitUntil("the command waits at the prompt") { terminal().typedShellCommand == "sh hello.sh" }
        // postActionEvent fires the text field's action listeners, which stands in for pressing
        // Enter in the terminal.
        ApplicationManager.getApplication().invokeAndWait { all(terminal()).filterIsInstance<JTextField>().first().postActionEvent() }
        // The newline before the text requires the script's output to start a line of its own.
        TestHost.waitUntil("the terminal shows the output") { terminal().text.contains("\nhello from the script") }
    }
}
