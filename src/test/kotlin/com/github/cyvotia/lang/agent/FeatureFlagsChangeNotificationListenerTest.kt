/*
 * Opens the completions settings page in a bare panel on the event thread and checks that it has
 * no checkbox with the next-edit-suggestions label. It then signs in and waits for that checkbox
 * to appear. The log mark taken first limits the count of "Policy change events" lines to this
 * run.
 */
package com.github.cyvotia.lang.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.settings.completions.CompletionsConfigurable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import java.awt.Component
import java.awt.Container
import javax.swing.JCheckBox
import javax.swing.JPanel
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The feature flags and the policy the server sends after sign-in switch what the settings page offers. */
class FeatureFlagsChangeNotificationListenerTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    /**
     * Collects every JCheckBox in the tree depth-first: the component itself if it is a checkbox,
     * then the results for each child when it is a Container. A leaf that is neither gives an
     * empty list.
     */
    private fun checkBoxes(c: Component): List<JCheckBox> =
        (if (c is JCheckBox) listOf(c) else emptyList()) + ((c as? Container)?.components?.flatMap(::checkBoxes) ?: emptyList())

    @Test
    fun `the editor preview flag shows the next edit suggestions option on the open completions page`() {
        val mark = TestUser.logMark()
        val project = TestHost.start()
        val settingsPage = JPanel()
        ApplicationManager.getApplication().invokeAndWait {
            val page = ShowSettingsUtil.getInstance().pages.first { it.id == "com.github.cyvotia.settings.completions" }
            settingsPage.add(page.factory.apply(project).createComponent())
        }
        // A lambda rather than a value, so each call scans the panel again and sees checkboxes
        // added after sign-in.
        val nesOption = { checkBoxes(settingsPage).any { it.text == CompletionsConfigurable.Text.ENABLE_NEXT_EDIT_SUGGESTIONS_LABEL } }
        ApplicationManager.getApplication().invokeAndWait { assertFalse(nesOption(), "no flags yet, no preview option") }

        TestUser.signIn()

        TestHost.waitUntil("the next edit suggestions option is shown") { nesOption() }
        // The policy is handled once for the application, however many projects the plug-in serves.
        assertEquals(1, TestUser.logSince(mark).split("Policy change events").size - 1)
    }
}
