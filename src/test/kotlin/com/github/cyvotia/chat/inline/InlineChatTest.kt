/*
 * Opens the inline chat in one editor three ways in a row: the popup behind the selection's gutter
 * icon, the editor context menu and the Alt+Enter intention. Escape closes it after each one. Only
 * the first opening also asks a question and checks the answer and its quoted code block. The host
 * is started inside the test with the headless property off, and stopped after all tests. escape
 * waits until the chat is fully gone, so each later opening starts from a closed chat.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.codeblock.CodeBlock
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import javax.swing.text.JTextComponent
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The gutter icon, the context menu and the intention open the inline chat; it answers; Escape closes it. */
class InlineChatTest {
    companion object {
        private const val MAIN_PY = "def hello():\n    print(\"hi\")\n\ndef add(a, b):\n    return a + b\n"

        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    /**
     * The waits treat a null result as no open chat and a non-null inlay as an open one.
     */
    private fun chat(editor: Editor) = InlineChatService.getInlineChat(editor)

    private fun escape(editor: Editor) {
        // !! needs a chat to be open; Escape is pressed in its input component.
        TestUser.press(chat(editor)!!.chatInputPanel.inputComponent, KeyEvent.VK_ESCAPE)
        // Both the service's entry and every InlineChatComponent under the editor must be gone.
        TestHost.waitUntil("the inline chat is closed") { chat(editor) == null && TestUser.all(editor.contentComponent).none { it is InlineChatComponent } }
    }

    @Test
    fun `the inline chat opens three ways, answers a question about the file and closes on Escape`() {
        System.setProperty(StandInHost.HEADLESS_PROPERTY, "false")
        val project = TestHost.start(mapOf("main.py" to MAIN_PY))
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "main.py", 0)
        // The selection runs from def add to the end of the text, that is add's two lines, and it
        // is what makes the gutter icon appear.
        ApplicationManager.getApplication().invokeAndWait { editor.selectionModel.setSelection(MAIN_PY.indexOf("def add"), MAIN_PY.length) }
        TestHost.waitUntil("the gutter icon on the selection") { editor.markupModel.allHighlighters.any { it.gutterIconRenderer is InlineChatGutterIconRenderer } }
        ApplicationManager.getApplication().invokeAndWait {
            // The y of the def add line plus 2 pixels falls inside that line, and the event's x of
            // 4 falls in the gutter where the icon is.
            val y = editor.logicalPositionToXY(editor.offsetToLogicalPosition(MAIN_PY.indexOf("def add"))).y + 2
            val gutter = (editor as com.intellij.openapi.editor.ex.EditorEx).gutterComponentEx
            gutter.dispatchEvent(MouseEvent(gutter, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, 4, y, 1, false))
        }
        // The click offers a choice, and Inline Chat is picked from it.
        TestUser.choose("Inline Chat")
        TestHost.waitUntil("the inline chat is open") { chat(editor)?.inlay != null }

        ApplicationManager.getApplication().invokeAndWait {
            val input = chat(editor)!!.chatInputPanel.inputComponent
            input.text = "What does add return?"
            // A plain Enter sent to the input submits the question.
            input.dispatchEvent(KeyEvent(input, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'))
        }
        TestHost.waitUntil("the answer is shown in the box") {
            TestUser.all(chat(editor)!!).filterIsInstance<JTextComponent>().any { it.document.getText(0, it.document.length).contains("return a + b") }
        }
        TestHost.waitUntil("the quoted code block keeps its first line's indent, as the answer has it") {
            val shown = TestUser.all(chat(editor)!!)
            val code = shown.filterIsInstance<CodeBlock>().singleOrNull()?.editorTextField?.text
            // The single code block's text, fenced with newlines, must appear exactly so in the
            // message content, so the block cannot have trimmed the leading spaces of its first
            // line.
            code != null && shown.filterIsInstance<CopilotMessageComponent>().single().chatMessage.content.contains("```\n$code\n```")
        }
        escape(editor)

        TestUser.runFromEditorMenu(editor, "Open Inline Chat")
        TestHost.waitUntil("opened from the context menu") { chat(editor)?.inlay != null }
        escape(editor)

        // Alt+Enter in the editor brings up the intentions, and the inline chat intention is
        // chosen by its bundle text.
        TestUser.press(editor.contentComponent, KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK)
        TestUser.choose(CopilotBundleEx.InlineChat.intentionText)
        TestHost.waitUntil("opened from the intention") { chat(editor)?.inlay != null }
        escape(editor)
    }
}
