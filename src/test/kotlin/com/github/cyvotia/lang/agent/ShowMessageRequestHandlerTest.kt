/*
 * Signs in, opens main.py with the caret at its end and uses 2000 completions. It then waits for
 * the notification whose text names that quota. It presses the notification's only action on the
 * event thread and expects the notification to expire. The server's log line for the chosen button
 * must then appear after the log mark.
 */
package com.github.cyvotia.lang.agent

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.application.ApplicationManager
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/**
 * When the free plan's completions run out, the server's window/showMessageRequest shows as a
 * notification with the server's button; the chosen button goes back to the server, which logs it
 * (window/logMessage) into idea.log.
 */
class ShowMessageRequestHandlerTest {
    companion object {
        @JvmStatic
        @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `the quota message shows with the server's button and the choice is answered back`() {
        val project = TestHost.start(mapOf("main.py" to TestUser.MAIN_PY))
        TestUser.signIn()
        val editor = TestUser.openEditor(project, "main.py", TestUser.MAIN_PY.length)
        val mark = TestUser.logMark()

        TestUser.useCompletions(editor, 2000)

        // Assigned inside the wait lambda, so after the wait it holds the notification that
        // matched; null means none matched yet.
        var message: Notification? = null
        TestHost.waitUntil("the quota message is shown") {
            message = NotificationsManager.getNotificationsManager().notifications
                .firstOrNull { it.content.contains("used all 2000 completions") }
            message != null
        }
        // single() fails unless the server offered exactly one button.
        val button = message!!.actions.single()
        assertEquals("OK", button.templateText)
        // Run on the event thread and waited for, so isExpired can be checked right after.
        ApplicationManager.getApplication().invokeAndWait { NotificationsManager.performAction(message!!, button) }
        assertTrue(message!!.isExpired)
        TestHost.waitUntil("the server logged the answer") { TestUser.logSince(mark).contains("quota message answered with \"OK\"") }
    }
}
