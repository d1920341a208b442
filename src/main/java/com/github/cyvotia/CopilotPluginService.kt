/*
 * Provides a Copilot plugin service at application and project level that holds a coroutine scope
 * and the signed-in GitHub user. The constructor listens for auth status and records the user once
 * it is ready. Companion helpers find the instance, expose its scope and bind other disposables to
 * its lifetime. Persistence paths build on a base directory fetched from the agent process, add
 * sub-paths and can create them on disk.
 */
package com.github.cyvotia

import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.persistencePath
import com.github.cyvotia.policy.subscribeToCopilotPolicyChanges
import com.github.cyvotia.status.CopilotAuthStatus
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.io.await
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Service(Service.Level.APP, Service.Level.PROJECT)
class CopilotPluginService(private val project: Project? = null, val coroutineScope: CoroutineScope) : Disposable.Default {
    /**
     * Stays null until a Ready status arrives, then keeps the last ready user.
     */
    var currentUser: GitHubUser? = null
        private set

    private var persistenceBasePath: Path? = null

    init {
        subscribeToCopilotAuthStatus {
            if (it is CopilotAuthStatus.Ready) {
                currentUser = it.user
            }
        }
        // Only the app-level instance, which has no project, subscribes to policy changes.
        if (project == null) subscribeToCopilotPolicyChanges(this)
    }

    @Suppress("unused")
    constructor(coroutineScope: CoroutineScope) : this(null, coroutineScope)

    companion object {
        fun getInstance(): CopilotPluginService = service()

        fun getInstance(project: Project): CopilotPluginService = project.service()

        val coroutineScope: CoroutineScope
            get() = getInstance().coroutineScope

        // Returns null for a disposed project instead of looking up its service.
        fun getCoroutineScope(project: Project): CoroutineScope? {
            if (project.isDisposed) return null
            return getInstance(project).coroutineScope
        }

        // The disposable is disposed together with the app-level service.
        fun register(disposable: Disposable) {
            Disposer.register(getInstance(), disposable)
        }

        fun register(project: Project, disposable: Disposable) {
            Disposer.register(getInstance(project), disposable)
        }
    }

    suspend fun persistencePath(vararg subPaths: String): Path = persistencePath(createIfNotExist = true, *subPaths)

    suspend fun persistencePath(createIfNotExist: Boolean, vararg subPaths: String): Path {
        val basePath = persistenceBasePath()

        // Sub-paths are joined with slashes into one relative path, so ("a", "b") gives base/a/b,
        // and no sub-paths gives the base itself.
        val fullPath = if (subPaths.isEmpty()) basePath else basePath.resolve(subPaths.joinToString("/"))
        if (createIfNotExist) {
            withContext(Dispatchers.IO) {
                Files.createDirectories(fullPath)
            }
        }
        return fullPath
    }

    suspend fun persistencePathOrNull(vararg subPaths: String): Path? =
        persistencePathOrNull(createIfNotExist = true, *subPaths)

    /**
     * Any exception from the agent lookup or the directory creation is logged as a warning and
     * turned into null.
     */
    suspend fun persistencePathOrNull(createIfNotExist: Boolean, vararg subPaths: String): Path? {
        return try {
            persistencePath(createIfNotExist, *subPaths)
        } catch (e: Exception) {
            Logger.getInstance(CopilotPluginService::class.java).warn("failed to retrieve persistence path from agent", e)
            null
        }
    }

    // The base path is asked from the agent once and cached afterwards.
    private suspend fun persistenceBasePath(): Path {
        return withContext(Dispatchers.IO) {
            persistenceBasePath ?: Paths.get(
                (CopilotAgentProcessService.getInstance().persistencePath().await()).path
            ).also {
                persistenceBasePath = it
            }
        }
    }
}
