/*
 * Starts watching the MCP configuration file when a project opens, at most once for each instance
 * of this activity.
 */
package com.github.cyvotia.mcp.agent.listener

import com.github.cyvotia.mcp.service.McpFileListenerService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

import java.util.concurrent.atomic.AtomicBoolean

class McpListener : ProjectActivity {

    private val hasRun = AtomicBoolean(false)

    override suspend fun execute(project: Project) {
        // getAndSet flips the flag atomically, so only the first call gets past this line, even
        // when calls run concurrently.
        if (hasRun.getAndSet(true)) return
        McpFileListenerService.getInstance().startWatchingConfigFile()
    }
}
