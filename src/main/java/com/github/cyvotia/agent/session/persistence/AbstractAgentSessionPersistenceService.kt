/*
 * Gives session persistence services a shared way to find where a project's agent sessions are
 * stored. CopilotPluginService is asked for a path built from the lowercased IDE product code, a
 * fixed sessions folder name, and the project's id, or its name if the id is null.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.platform.utils.id
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.withTimeout

abstract class AbstractAgentSessionPersistenceService : AgentSessionPersistenceService {

    protected suspend fun Project.persistencePath(): Path? {
        val pluginService = application.service<CopilotPluginService>()
        val persistenceId = id ?: name
        val productCode = ApplicationInfo.getInstance().build.productCode.lowercase()
        // If the lookup takes longer than one second, withTimeout throws a timeout cancellation
        // instead of returning.
        return withTimeout(1.seconds) {
            pluginService.persistencePathOrNull(
                *arrayOf(
                    productCode,
                    "chat-agent-sessions",
                    persistenceId
                )
            )
        }
    }
}
