package com.github.cyvotia.status

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The Tools menu holds the signed-out group, the signed-in one after sign-in, and again the signed-out one after sign-out. */
class ToolBarActionMenuListenerTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    private fun copilotGroupsInToolsMenu(): List<String?> {
        val manager = ActionManager.getInstance()
        return (manager.getAction("ToolsMenu") as DefaultActionGroup).childActionsOrStubs
            .map { manager.getId(it) }.filter { it?.startsWith("copilot.") == true }
    }

    @Test
    fun `the Tools menu swaps its group on sign-in and sign-out`() {
        TestHost.start()
        assertEquals(listOf("copilot.toolsActionGroupLoggedOut"), copilotGroupsInToolsMenu())

        TestUser.signIn()
        TestHost.waitUntil("the signed-in group is in the Tools menu") { copilotGroupsInToolsMenu() == listOf("copilot.toolsActionGroupLoggedIn") }

        TestUser.run("copilot.signOut")
        TestHost.waitUntil("the signed-out group is back") { copilotGroupsInToolsMenu() == listOf("copilot.toolsActionGroupLoggedOut") }
    }
}
