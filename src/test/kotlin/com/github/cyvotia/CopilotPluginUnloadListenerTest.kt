package com.github.cyvotia

import com.intellij.idea.StandInHost
import com.github.cyvotia.chat.window.CopilotChatToolWindow
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.wm.ToolWindowManager
import javax.swing.JMenuItem
import javax.swing.event.MenuEvent
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** Disabling the plug-in at run time unloads it, which removes the suggestion shown in the editor; nothing of it runs afterwards. */
class CopilotPluginUnloadListenerTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `before the plug-in unloads, the shown suggestion is disposed, and afterwards no language server runs`() {
        val project = TestHost.start(mapOf("main.py" to TestUser.MAIN_PY, "other.py" to ""))
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "main.py", TestUser.MAIN_PY.length)
        TestUser.run("copilot.requestCompletions")
        TestHost.waitUntil("the suggestion is shown") { editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength).isNotEmpty() }
        val tools = ActionManager.getInstance().getAction("ToolsMenu") as DefaultActionGroup
        val ownTools = tools.getChildActionsOrStubs().filter { ActionManager.getInstance().getId(it).orEmpty().startsWith("copilot.") }
        assertTrue(ownTools.isNotEmpty())

        ApplicationManager.getApplication().invokeAndWait { // File > Disable Plug-in Cyvotia
            val file = StandInHost.getFrame(project)!!.jMenuBar.getMenu(0)
            file.menuListeners.forEach { it.menuSelected(MenuEvent(file)) }
            file.menuComponents.filterIsInstance<JMenuItem>().single { it.text == "Disable Plug-in Cyvotia" }.doClick()
        }

        ApplicationManager.getApplication().invokeAndWait {
            assertTrue(editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength).isEmpty())
            assertNull(ToolWindowManager.getInstance(project).getToolWindow(CopilotChatToolWindow.ID))
            WriteCommandAction.runWriteCommandAction(project) { editor.document.insertString(editor.document.textLength, "nt()\n") }
        }
        // its actions, the Tools group it added at run time included, and its message-bus handlers are gone
        assertTrue(ownTools.none(tools::containsAction))
        val mark = TestUser.logMark()
        TestUser.openEditor(project, "other.py", 0)
        assertFalse(TestUser.logSince(mark).contains("Subscriber of"))
        Thread.sleep(1000)
        TestHost.waitUntil("no language server runs", 5_000) { TestUser.languageServers().isEmpty() }
    }
}
