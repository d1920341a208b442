package com.github.cyvotia.chat.contentExclusion

import com.github.cyvotia.lang.agent.commands.CheckFileStatusResult
import com.github.cyvotia.platform.utils.ProjectService
import com.github.cyvotia.status.FileStatusService
import com.github.cyvotia.status.isBlocked
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * [ContentExclusionStatusService] that asks the language server once per file and caches the
 * answer. Files are checked as soon as they are opened in any project, so the synchronous
 * [isExcluded] usually finds a cached status; closing a file drops it, so reopening checks again.
 *
 * @property fileStatusService asks the server for a file's status
 * @property projectService the projects whose open files are checked eagerly
 */
class CachingContentExclusionStatusService(
    private val fileStatusService: FileStatusService = FileStatusService.DEFAULT,
    private val projectService: ProjectService<Project> = StatusProjectService(),
) : ContentExclusionStatusService {
    private val statuses = ConcurrentHashMap<String, CheckFileStatusResult>()
    private val pendingChecks = ConcurrentHashMap<String, CompletableFuture<Void>>()

    init {
        projectService.getAllProjects().forEach(::watchProject)
        projectService.onProjectOpened(::watchProject)
    }

    /**
     * Unknown files count as not excluded; asking starts a check so a later call can tell.
     */
    override fun isExcluded(fileUri: String): Boolean {
        val status = statuses[fileUri] ?: run {
            isExcludedFuture(fileUri)
            return false
        }
        return status.isBlocked
    }

    /**
     * Completes once the file's status is cached (or the check failed). Concurrent callers share
     * one check; a cached file gets an already completed future.
     */
    override fun isExcludedFuture(fileUri: String): CompletableFuture<Void>? {
        if (fileUri.isEmpty()) return null
        if (statuses.containsKey(fileUri)) return CompletableFuture.completedFuture(null)
        return pendingChecks.computeIfAbsent(fileUri) { uri ->
            CompletableFuture<Void>().also { future -> check(uri, future) }
        }.also { future -> future.whenComplete { _, _ -> pendingChecks.remove(fileUri, future) } }
    }

    override fun blockedReason(fileUri: String): String? =
        statuses[fileUri]?.takeIf { it.isBlocked }?.let { it.reason ?: "" }

    private fun check(fileUri: String, future: CompletableFuture<Void>) {
        fileStatusService.checkFileStatus(
            fileUri,
            onError = {
                future.complete(null)
            },
            onSuccess = { result ->
                statuses[fileUri] = result
                future.complete(null)
            },
        )
    }

    private fun watchProject(project: Project) {
        project.runWhenInitialized {
            project.allOpenFiles.forEach { isExcludedFuture(it.uri) }
        }
        project.addFileListener(object : FileListener {
            override fun fileOpened(file: EditorFile) {
                // Reopening re-checks, so a changed exclusion policy is picked up per file.
                statuses.remove(file.uri)
                isExcludedFuture(file.uri)
            }

            override fun fileClosed(file: EditorFile) {
                statuses.remove(file.uri)
            }
        })
    }
}
