/*
 * Starts the host with a new temporary user home and a test provider property that describes one
 * server named from-plugin. It then signs in through the sign-in action, with every Messages
 * prompt answered 0 and every DialogWrapper accepted. It waits until the configuration diff dialog
 * has been shown and the contributed server runs. Last, it checks that the saved mcp.json names
 * the server and the contributing plug-in's id.
 */
package com.github.cyvotia.mcp

import com.github.cyvotia.TestHost
import com.github.cyvotia.TestUser
import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.mcp.extension.diff.McpConfigurationDiffDialog
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertTrue
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test

/** The test plug-in (src/test/resources/META-INF/plugin.xml) contributes a server that, once accepted, is merged into mcp.json and runs. */
class McpExtensionTest {
    companion object {
        @JvmStatic @AfterAll
        fun stop() = TestHost.stop()
    }

    @Test
    fun `a server contributed by another plug-in is shown in the diff dialog and merged into mcp json when accepted`() {
        // Both properties are set before TestHost.start.
        System.setProperty("user.home", Files.createTempDirectory("mcp-home").toString())
        System.setProperty(TestMcpServerProvider.CONFIG_PROPERTY,
            "from-plugin={\"command\": \"node\", \"args\": [\"${McpServersTest.everything}\", \"stdio\"]}")
        TestHost.start()
        // Signing in brings the policy that turns the contribution point on; every dialog is accepted.
        val dialogs = CopyOnWriteArrayList<DialogWrapper>()
        System.setProperty("stub.browser.disabled", "true")
        // Answers every Messages prompt with the first button's index, 0.
        Messages.setTestAnswerer { _, _, _ -> 0 }
        // Records each dialog and returns OK, so the wait below can check that a diff dialog was
        // among them.
        DialogWrapper.setTestExitCodeProvider { dialogs += it; DialogWrapper.OK_EXIT_CODE }
        TestUser.run("copilot.signIn")
        TestHost.waitUntil("signed in") { GitHubService.getInstance().isSignedIn }

        // Checks only that the dialog was shown and accepted; the run and save checks below show
        // that the merge happened.
        TestHost.waitUntil("the diff dialog was accepted") { dialogs.any { it is McpConfigurationDiffDialog } }
        TestHost.waitUntil("the contributed server runs", 30_000) {
            MCPToolsService.getInstance().mcpTools.value.any { it.name == "from-plugin" && it.status == "running" }
        }
        val saved = McpConfigurationService.getInstance().getConfigurationContent().content
        assertTrue(saved.contains("\"from-plugin\"") && saved.contains("com.github.cyvotia.appmod"), saved)
    }
}
