/*
 * Runs the documentation and feedback actions and compares the exact list of pages they handed to
 * BrowserUtil. It then signs in and updates the upgrade and manage-requests actions on the EDT,
 * checking that both stay hidden. The host is started inside the test and stopped once, after all
 * tests, by the companion's stop.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ide.DataManager
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The link actions hand their pages to the browser; the plan links stay hidden with the allowance left. */
class WebLinkActionsTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `documentation and feedback open their pages, upgrade and manage stay hidden on a fresh free plan`() {
        TestHost.start()
        // Set before either action runs. The assertion below compares the whole list, so both the
        // order and the count matter: one page per action, documentation first.
        System.setProperty("stub.browser.disabled", "true")
        TestUser.run("copilot.documentation")
        TestUser.run("copilot.feedback")
        assertEquals(listOf("https://docs.github.com/en/copilot", "https://aka.ms/copilot-jetbrains-feedback"), BrowserUtil.getBrowsedUrls())

        TestUser.signIn()
        for (id in listOf("copilot.upgradeToPro", "copilot.managedPaidPremiumRequests")) {
            ApplicationManager.getApplication().invokeAndWait {
                val action = ActionManager.getInstance().getAction(id)
                // Each action gets its own event, built with the data context of no component.
                // update must run before the presentation is read. The id is passed as the
                // assertion message so that a failure names the action.
                val event = AnActionEvent.createFromAnAction(action, null, ActionPlaces.UNKNOWN, DataManager.getInstance().getDataContext(null))
                action.update(event)
                assertFalse(event.presentation.isVisible, id)
            }
        }
    }
}
