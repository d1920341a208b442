/*
 * Gives edit session persistence implementations a shared way to find a project's storage path.
 * The path is keyed by the lowercase IDE product code, a fixed "chat-edit-sessions" name, and the
 * project's id or, when it has none, its name.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.platform.utils.id
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import kotlinx.coroutines.withTimeout
import java.nio.file.Path
import kotlin.time.Duration.Companion.seconds

abstract class AbstractEditSessionPersistenceService : EditSessionPersistenceService {
    protected suspend fun Project.persistencePath(): Path? {
        val pluginService = application.service<CopilotPluginService>()
        val persistenceId = id ?: name
        val productCode = ApplicationInfo.getInstance().build.productCode.lowercase()

        // If the lookup takes longer than one second, withTimeout throws
        // TimeoutCancellationException rather than returning null.
        return withTimeout(1.seconds) {
            pluginService.persistencePathOrNull(productCode, "chat-edit-sessions", persistenceId)
        }
    }
}
