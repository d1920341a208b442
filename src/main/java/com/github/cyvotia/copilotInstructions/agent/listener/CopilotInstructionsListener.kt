/*
 * Runs at project startup and starts the application-level watcher on the instructions config
 * file, guarded by a per-instance flag so later executions do nothing.
 */
package com.github.cyvotia.copilotInstructions.agent.listener

import com.github.cyvotia.copilotInstructions.service.CopilotInstructionsFileListenerService
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import java.util.concurrent.atomic.AtomicBoolean

class CopilotInstructionsListener : ProjectActivity {

    private val hasRun = AtomicBoolean(false)

    override suspend fun execute(project: Project) {
        // getAndSet flips the flag atomically, so only the first caller sees false and proceeds.
        if (hasRun.getAndSet(true)) {
            return
        }

        CopilotInstructionsFileListenerService.getInstance().startWatchingConfigFile()
    }
}
