/*
 * Describes a chat project and where its sessions are stored, built either from an IntelliJ
 * project or from a raw id, name and storage path. The factory takes the IDE code, directory
 * creation, agent base path and close subscription as functions, and uses the platform-backed
 * defaults below unless others are passed. Listeners added through onClose run when the platform
 * reports that a project with the same name has closed. The persistence path is worked out again
 * from the agent's base directory on every call.
 */
package com.github.cyvotia.chat.session.persistence

import java.nio.file.Path
import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.platform.utils.application
import com.github.cyvotia.platform.utils.id
import com.github.cyvotia.platform.utils.ideaDir
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.application.ApplicationInfo
import com.intellij.openapi.project.ProjectCloseListener
import java.nio.file.Files
import java.nio.file.Paths
import com.intellij.openapi.project.Project as PlatformProject

interface Project {
    // The ID of the Project.
    val id: String?

    // The name of the Project.
    val name: String

    // The ID used for persistence.
    val persistenceId: String

    // The previous path used for persistence.
    val oldPersistencePath: Path?

    // Get the path used for persistence.
    fun persistencePath(create: Boolean = false): Path?

    // Called when the project is closed
    fun onClose(listener: () -> Unit)
}

private val log = GitHubLogger(Project::class.java)

/**
 * Adapts a platform project using its id, name and ideaDir.
 */
internal fun Project(platformProject: PlatformProject) =
    Project(platformProject.id, platformProject.name, platformProject.ideaDir)

@Suppress("FunctionName")
internal fun Project(
    projectId: String?,
    projectName: String,
    projectStoragePath: Path?,
    ideCode: () -> String = ::defaultIdeCode,
    createDirs: (Path) -> Path = ::defaultCreateDirs,
    persistenceBasePath: () -> Path? = ::defaultPersistenceBasePath,
    projectCloseListener: ((PlatformProject) -> Unit) -> ProjectClosedSubscription = ::defaultProjectClosedListener,
): Project = object : Project {
    override val name: String = projectName

    override val id: String? = projectId

    // Falls back to the name when there is no id, so id-less projects are stored by name.
    override val persistenceId: String = projectId ?: projectName

    // For storage path /p/.idea this gives /p/.idea/copilot/chatSessions, and null when no storage
    // path is known.
    override val oldPersistencePath: Path? = projectStoragePath?.let { Paths.get(it.toString(), "copilot", "chatSessions") }

    private val projectCloseListeners = mutableListOf<() -> Unit>()

    init {
        // Notify the registered listeners when a project with this name closes, then stop listening.
        var projectClosedSubscription: ProjectClosedSubscription? = null
        // The closure reads projectClosedSubscription only when an event fires, normally after the
        // assignment; ?. skips unsubscribe if an event comes earlier.
        projectClosedSubscription = projectCloseListener {
            projectCloseListeners.forEach { projectListener ->
                if (name == it.name) {
                    projectListener()
                    projectClosedSubscription?.unsubscribe()
                }
            }
        }
    }

    override fun persistencePath(create: Boolean): Path? {
        val persistencePath = persistenceBasePath()
            ?: return null
        // With base /data, IDE code ABC and persistenceId p1 this yields
        // /data/abc/chat-sessions/p1.
        val conversationDir = Paths.get(persistencePath.toString(), ideCode().lowercase(), "chat-sessions", persistenceId)
        if (create) {
            // Directories are created only on request, and the path is returned either way.
            createDirs(conversationDir)
        }
        return conversationDir
    }

    override fun onClose(listener: () -> Unit) {
        projectCloseListeners.add(listener)
    }
}

private fun defaultIdeCode(): String = ApplicationInfo.getInstance().build.productCode

private fun defaultCreateDirs(path: Path) = Files.createDirectories(path)
/**
 * Wraps a message-bus subscription to the project-closed topic so that callers can end it through
 * unsubscribe.
 */
private fun defaultProjectClosedListener(onClose: (PlatformProject) -> Unit): ProjectClosedSubscription {
    val subscription = application()
        .subscribe(ProjectCloseListener.TOPIC, object : ProjectCloseListener {
            override fun projectClosed(project: PlatformProject) {
                onClose(project)
            }
        })

    return object : ProjectClosedSubscription {
        override fun unsubscribe() {
            subscription.disconnect()
        }
    }
}

// Asks the agent for its persistence directory, waiting at most one second for the answer.
private fun defaultPersistenceBasePath(): Path? =
    try {
        CopilotAgentConversationClient().persistencePath().blockingGet(
            1000,
        )?.path?.let { Paths.get(it) }
    } catch (ex: Exception) {
        // Any failure in reaching the agent gives null, which makes persistencePath return null as
        // well.
        log.warn("failed to retrieve persistence path from agent", ex)
        null
    }
