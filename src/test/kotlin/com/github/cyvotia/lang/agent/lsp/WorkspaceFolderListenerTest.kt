/*
 * Checks what the diagnostics report says about workspace folders and settings. The first test
 * waits for the shared project's folder and a nonzero count of configuration updates. It then
 * applies a proxy through the network settings page and waits for that proxy in the report. The
 * second test opens a second project and waits until both folders and a count of two are listed.
 * It then closes that project and expects only the first folder.
 */
package com.github.cyvotia.lang.agent.lsp

import com.github.cyvotia.TestHost
import com.github.cyvotia.debug.DiagnosticsCommand
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.settings.network.NetworkConfigurable
import com.intellij.idea.StandInHost
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import java.nio.file.Files
import java.time.Duration
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** The server learns the open projects' folders and the settings the user makes. */
class WorkspaceFolderListenerTest {
    companion object {
        lateinit var project: Project

        @JvmStatic @BeforeAll
        fun start() {
            project = TestHost.start()
        }

        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()

        fun report(): String =
            CopilotAgentProcessService.getInstance().executeCommand(DiagnosticsCommand()).blockingGet(10_000)!!.report

        /**
         * The folder URI string the plug-in builds for a project, searched for as a substring of
         * the report; the !! fails the test when no folder is built.
         */
        fun folderOf(project: Project): String = AgentWorkspaceFolders.asWorkspaceFolder(project)!!.uri.uri
    }

    @Test
    fun `the project's folder and settings reach the server, and a changed setting follows`() {
        TestHost.waitUntil("the server holds the folder and the settings") {
            // Requires only that the count is not 0, because how many updates have arrived by then
            // is not fixed.
            report().let { folderOf(project) in it && !it.contains("- Configuration updates received: 0") }
        }

        NetworkConfigurable().apply {
            customHttpProxyEnabled = true
            customHttpProxyHost = "proxy.example"
            customHttpProxyPort = 3128
            // apply() stores the fields set above, as the page's Apply button does.
            apply()
        }
        TestHost.waitUntil("the server has the proxy") { "- Proxy: http://proxy.example:3128," in report() }
    }

    @Test
    fun `opening and closing a second project adds and removes its folder`() {
        val second = StandInHost.start(Files.createTempDirectory("second-project"))
        // Waits for the second project's startup activities before its folder is read and expected
        // on the server.
        StandInHost.awaitStartupActivities(second, Duration.ofSeconds(30))
        val folders = listOf(folderOf(project), folderOf(second))
        // The count in the header and the presence of each URI are checked apart, because the
        // report's folder order is not relied on.
        TestHost.waitUntil("the server holds both folders") { report().contains(Regex("""- Folders \(2\): .*""")) &&
            folders.all { it in report() } }

        ProjectManager.getInstance().closeAndDispose(second)
        // The newline right after the first folder fails the match if another folder still follows
        // on that line.
        TestHost.waitUntil("the server holds the first folder only") { "- Folders (1): ${folders[0]}\n" in report() }
    }
}
