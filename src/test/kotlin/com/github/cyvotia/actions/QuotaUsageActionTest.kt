package com.github.cyvotia.actions

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.intellij.openapi.ui.DialogWrapper
import java.awt.Component
import java.awt.Container
import javax.swing.JLabel
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The quota dialog shows what the server counted for the user, on the free plan. */
class QuotaUsageActionTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() {
            DialogWrapper.setTestExitCodeProvider(null)
            TestHost.stop()
        }
    }

    private fun labels(c: Component): List<String> =
        (if (c is JLabel) listOf(c.text) else emptyList()) + ((c as? Container)?.components?.flatMap(::labels) ?: emptyList())

    @Test
    fun `the quota dialog shows the completions the server counted`() {
        val project = TestHost.start(mapOf("main.py" to TestUser.MAIN_PY))
        TestUser.signIn()
        TestUser.useCompletions(TestUser.openEditor(project, "main.py", TestUser.MAIN_PY.length), 21)
        // What the user used stays theirs across signing out and in again.
        TestUser.run("copilot.signOut")
        TestUser.signIn()
        val signedIn = System.currentTimeMillis()
        // The quota service keeps what it fetched at sign-in for 20 seconds.
        Thread.sleep(maxOf(0, signedIn + 20_500 - System.currentTimeMillis()))

        var title = ""
        var shown = emptyList<String>()
        DialogWrapper.setTestExitCodeProvider { dialog ->
            title = dialog.title
            shown = labels(dialog.contentPane)
            DialogWrapper.CANCEL_EXIT_CODE
        }
        TestUser.run("copilot.quotaUsage")

        assertEquals("GitHub Copilot Quota Usage", title)
        // 21 of 2000 completions: 98.95% remain, shown as 2% used; no chat was used.
        assertEquals(listOf("Chat messages", "0%", "Code completions", "2%"), shown.take(4))
        assertTrue(shown[4].matches(Regex("Allowances resets on [A-Z][a-z]+ \\d{1,2}, \\d{4}")), shown[4])
    }
}
