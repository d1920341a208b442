package com.github.cyvotia

import com.intellij.ide.plugins.DynamicPluginListener
import com.intellij.idea.StandInHost
import com.intellij.openapi.application.ApplicationManager
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** J82: unloading the plug-in removes the suggestion shown in the editor. */
class CopilotPluginUnloadListenerTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `before the plug-in unloads, the shown suggestion is disposed`() {
        val project = TestHost.start(mapOf("main.py" to TestUser.MAIN_PY))
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "main.py", TestUser.MAIN_PY.length)
        TestUser.run("copilot.requestCompletions")
        TestHost.waitUntil("the suggestion is shown") { editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength).isNotEmpty() }

        val descriptor = StandInHost.getPlugins().single().descriptor
        ApplicationManager.getApplication().invokeAndWait {
            ApplicationManager.getApplication().messageBus.syncPublisher(DynamicPluginListener.TOPIC).beforePluginUnload(descriptor, false)
        }

        ApplicationManager.getApplication().invokeAndWait {
            assertTrue(editor.inlayModel.getInlineElementsInRange(0, editor.document.textLength).isEmpty())
        }
    }
}
