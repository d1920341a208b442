package com.github.cyvotia.update

import com.github.cyvotia.TestHost
import com.github.cyvotia.settings.CopilotLocalApplicationSettings
import com.intellij.notification.Notification
import com.intellij.notification.NotificationsManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.PathManager
import java.nio.file.Files
import java.nio.file.Path
import java.time.ZonedDateTime
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The startup activities find a newer version in the host's plug-in repository and warn about the nightly-agent channel. */
class UpdateStartupActivitiesTest {
    companion object {
        private const val AGENT_NIGHTLY = "https://plugins.jetbrains.com/plugins/nightly-agent/17718"
        private const val NIGHTLY = "https://plugins.jetbrains.com/plugins/nightly/17718"
        private val repository: Path get() = Path.of(PathManager.getHomePath(), "plugin-repository", "updatePlugins.xml")
        private val hosts: Path get() = Path.of(PathManager.getConfigPath(), "options", "pluginHosts.txt")

        @JvmStatic @BeforeAll
        fun start() {
            Files.createDirectories(repository.parent)
            Files.writeString(repository, "<plugins><plugin id=\"com.github.cyvotia\" name=\"Cyvotia\" version=\"1.1.0\"/></plugins>")
            Files.createDirectories(hosts.parent)
            Files.writeString(hosts, "$AGENT_NIGHTLY\n")
            TestHost.start()
        }

        @JvmStatic @AfterAll
        fun stop() {
            TestHost.stop()
            Files.deleteIfExists(repository)
            Files.deleteIfExists(hosts)
        }
    }

    private fun notification(title: String): Notification {
        var found: Notification? = null
        TestHost.waitUntil("the notification \"$title\" is shown") {
            found = NotificationsManager.getNotificationsManager().notifications.firstOrNull { it.title == title }
            found != null
        }
        return found!!
    }

    @Test
    fun `the update check records its time and offers the newer version from the repository`() {
        val update = notification("Cyvotia update available")
        assertEquals("Version 1.1.0 of Cyvotia is available.", update.content)
        assertEquals(listOf("Update in Plugins settings"), update.actions.map { it.templateText })
        val checked = CopilotLocalApplicationSettings.settings().lastUpdateCheck!!
        assertTrue(checked.isAfter(ZonedDateTime.now().minusMinutes(5)))
    }

    @Test
    fun `the nightly-agent warning hides itself, and removing the channel switches the stored hosts to nightly`() {
        val warning = notification("Nightly channel in use")
        val (remove, hide) = warning.actions
        ApplicationManager.getApplication().invokeAndWait { NotificationsManager.performAction(warning, hide) }
        assertFalse(CopilotLocalApplicationSettings.settings().checkAgentNightlyChannel)
        assertEquals(listOf(AGENT_NIGHTLY), Files.readAllLines(hosts))
        ApplicationManager.getApplication().invokeAndWait { NotificationsManager.performAction(warning, remove) }
        assertEquals(listOf(NIGHTLY), Files.readAllLines(hosts))
    }
}
