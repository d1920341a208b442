/*
 * Runs code reviews for a project, either of its uncommitted VCS changes or of given code
 * snippets, and lets callers cancel or query a review by request id. Each review runs as an async
 * job in the service's coroutine scope, is sent to the agent process as a command, and is awaited
 * for at most ten minutes. A single server loop started at construction owns the map from id to
 * job: callers reach it only through three rendezvous channels, and they learn the outcome of a
 * cancel through a shared flow. Starting a review for an id first cancels any review still running
 * under that id.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeChanges
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeChangesReviewCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeSnippet
import com.github.cyvotia.chat.conversation.agent.rpc.command.CodeSnippetsReviewCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.ReviewComment
import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolderSchema
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.FilePath
import com.intellij.openapi.vcs.changes.Change
import com.intellij.openapi.vcs.changes.ChangeListManager
import java.nio.file.Paths
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.selects.select
import org.jetbrains.concurrency.await

@Service(Service.Level.PROJECT)
class CodeReviewService(
    private val project: Project,
    private val coroutineScope: CoroutineScope
) {
    private val log: Logger = GitHubLogger(CodeReviewService::class.java)
    /**
     * isGenerating reads this map directly from any thread, so it is a concurrent map, but only
     * the server loop writes to it. It holds at most one job per request id.
     */
    internal val generatingJobs: MutableMap<String, Job> = ConcurrentHashMap()
    /**
     * These channels are unbuffered, so each send suspends until the server loop takes it, and a
     * caller's registration or completion is handled before that caller moves on.
     */
    private val generateRequestChannel = Channel<Pair<String, Job>>()
    private val generateRequestCompletionChannel = Channel<Pair<String, Job>>()
    private val cancelRequestChannel = Channel<String>()
    /**
     * Carries (requestId, whether a job was cancelled) answers to cancelReview. It has no replay,
     * so a value emitted while nobody collects is lost.
     */
    private val awaitCancellationFlow = MutableSharedFlow<Pair<String, Boolean>>()

    /**
     * Starts the loop when the service is created; the loop runs for as long as the service scope
     * is active.
     */
    private val serverJob = coroutineScope.launch {
        server()
    }

    // All bookkeeping of generatingJobs happens on this single loop
    private suspend fun server() = coroutineScope {
        while (isActive) {
            // select handles one ready channel per pass, so the register, cancel and completion
            // steps on the map never interleave.
            select {
                // A new job for an id first cancels the job already registered under that id, so
                // at most one job per id survives.
                generateRequestChannel.onReceive { (requestId, job) ->
                    cancelGeneratingJob(requestId)

                    generatingJobs[requestId] = job
                }

                cancelRequestChannel.onReceive { requestId ->
                    cancelGeneratingJob(requestId)
                }

                // This removes the entry only if it still holds the job that completed.
                generateRequestCompletionChannel.onReceive { (requestId, job) ->
                    if (generatingJobs[requestId] === job) {
                        generatingJobs.remove(requestId)
                    }
                }
            }
        }
    }

    private suspend fun cancelGeneratingJob(requestId: String) {
        val job = generatingJobs.remove(requestId)

        if (job != null) {
            // The answer is emitted before the job is cancelled, so cancelReview returns true once
            // the old job is out of the map, without waiting for it to stop.
            awaitCancellationFlow.emit(Pair(requestId, true))

            job.cancel()
        } else {
            awaitCancellationFlow.emit(Pair(requestId, false))
        }
    }

    /**
     * Returns true from when the server registers a job until that job is cancelled or reports
     * completion. The default id matches generateCodeReview's default.
     */
    fun isGenerating(requestId: String = "default"): Boolean {
        return generatingJobs.containsKey(requestId)
    }

    suspend fun cancelReview(requestId: String = "default"): Boolean {
        // Sending inside onSubscription ensures the collector is already listening when the server
        // emits; otherwise the answer could be dropped and first would wait forever. Answers for
        // other ids are skipped, and the result is true only if a running job was cancelled.
        return awaitCancellationFlow.onSubscription {
            cancelRequestChannel.send(requestId)
        }.first { it.first == requestId }.second
    }

    suspend fun generateCodeReview(scope: ReviewScope = ReviewScope.UNCOMMITTED_CHANGES, requestId: String = "default"): List<ReviewComment> {
        // Cancels any earlier review with the same id. The server cancels again on registration,
        // which covers a job registered by another caller in between.
        cancelReview(requestId)
        // The job runs in the service scope, not the caller's, so the finally block below must
        // cancel it if the caller stops waiting.
        val currentJob = coroutineScope.async {
            log.debug("Starting async review of git changes for project: ${project.name}, scope: $scope")

            val changes = getCodeChangesByScope(scope)
            if (changes.isEmpty()) {
                log.debug("No changes found for scope: $scope")
                return@async emptyList()
            }

            // The list is empty when the project has no base path; otherwise it holds one folder
            // whose URI is built from the base path.
            val workspaceFolders = listOfNotNull(project.basePath?.let { basePath ->
                WorkspaceFolderSchema(Paths.get(basePath).toUri().toString(), project.name)
            })

            processReviewResult(changes, workspaceFolders)
        }

        generateRequestChannel.send(Pair(requestId, currentJob))

        try {
            // If a newer request for the same id cancels this job, await throws here and the
            // caller sees a cancellation instead of a result.
            return currentJob.await()
        } finally {
            // The server drops the map entry only if it still holds this job. For example, when
            // the first of two "default" calls finishes, its entry removal does not touch the
            // newer job that replaced it.
            generateRequestCompletionChannel.send(Pair(requestId, currentJob))
            currentJob.cancel()
        }
    }

    /**
     * Follows the same flow as generateCodeReview, but is keyed by SNIPPETS_REQUEST_ID by default,
     * so snippet and change reviews do not cancel each other unless they are given the same id.
     */
    suspend fun generateCodeSnippetReview(snippets: List<CodeSnippet>, requestId: String = SNIPPETS_REQUEST_ID): List<ReviewComment> {
        cancelReview(requestId)
        val currentJob = coroutineScope.async {
            log.debug("Starting async review of code snippets for project: ${project.name}")

            if (snippets.isEmpty()) {
                log.debug("No code snippets found to review")
                return@async emptyList()
            }

            val workspaceFolders = listOfNotNull(project.basePath?.let { basePath ->
                WorkspaceFolderSchema(Paths.get(basePath).toUri().toString(), project.name)
            })

            processSnippetReviewResult(snippets, workspaceFolders)
        }

        generateRequestChannel.send(Pair(requestId, currentJob))

        try {
            return currentJob.await()
        } finally {
            generateRequestCompletionChannel.send(Pair(requestId, currentJob))
            currentJob.cancel()
        }
    }

    private fun getCodeChangesByScope(scope: ReviewScope): List<CodeChanges> {
        val changeListManager = ChangeListManager.getInstance(project)
        val allChanges = changeListManager.allChanges.toList()
        val unversionedFilePaths = changeListManager.unversionedFilesPaths

        // Tracked changes come first in the result, followed by unversioned files.
        return when (scope) {
            ReviewScope.UNCOMMITTED_CHANGES -> {
                val trackedChanges = convertTrackedChangesToCodeChanges(allChanges)
                val unversionedChanges = convertUnversionedFilesToCodeChanges(unversionedFilePaths)
                trackedChanges + unversionedChanges
            }
        }
    }

    private suspend fun processReviewResult(
        changes: List<CodeChanges>,
        workspaceFolders: List<WorkspaceFolderSchema>
    ): List<ReviewComment> {
        val command = CodeChangesReviewCommand(changes, workspaceFolders)
        val promise = CopilotAgentProcessService.getInstance().executeCommand(command)

        // If the agent does not answer within REVIEW_TIMEOUT_MS, withTimeout throws; this fails
        // the async job, and the failure reaches the caller through await.
        val result = withTimeout(REVIEW_TIMEOUT_MS) {
            promise.await()
        }

        return result.comments
    }

    private suspend fun processSnippetReviewResult(
        codeSnippets: List<CodeSnippet>,
        workspaceFolders: List<WorkspaceFolderSchema>
    ): List<ReviewComment> {
        val command = CodeSnippetsReviewCommand(codeSnippets, workspaceFolders)
        val promise = CopilotAgentProcessService.getInstance().executeCommand(command)

        val result = withTimeout(REVIEW_TIMEOUT_MS) {
            promise.await()
        }

        return result.comments
    }

    private fun convertTrackedChangesToCodeChanges(allChanges: List<Change>): List<CodeChanges> {
        // A change whose path cannot be found in any of the three sources is dropped. A deleted
        // file has no virtual file, so its path comes from the before revision.
        return allChanges.mapNotNull { change ->
            val filePath = change.virtualFile?.path
                ?: change.beforeRevision?.file?.path
                ?: change.afterRevision?.file?.path
                ?: return@mapNotNull null

            // Missing revisions become empty text, so an added file has an empty base and a
            // deleted file has an empty head.
            val beforeContent = change.beforeRevision?.content ?: ""
            val afterContent = change.afterRevision?.content ?: ""
            // Falls back to a file URI built from the local path when there is no virtual file.
            val fileUri = change.virtualFile?.url ?: Paths.get(filePath).toUri().toString()

            CodeChanges(
                uri = fileUri,
                path = filePath,
                baseContent = beforeContent,
                headContent = afterContent
            )
        }
    }

    /**
     * Unversioned files are sent as new files, with an empty base and their full current text as
     * head.
     */
    private fun convertUnversionedFilesToCodeChanges(unversionedFiles: List<FilePath>): List<CodeChanges> {
        return unversionedFiles.mapNotNull { filePath ->
            try {
                // Files that have no virtual file are skipped.
                val virtualFile = filePath.virtualFile ?: return@mapNotNull null
                // The bytes are decoded with the file's own charset.
                val content = String(virtualFile.contentsToByteArray(), virtualFile.charset)

                CodeChanges(
                    uri = virtualFile.url,
                    path = filePath.path,
                    baseContent = "",
                    headContent = content
                )
            } catch (e: Exception) {
                // A read failure skips only this file, and the rest of the review continues.
                log.warn("Failed to read content for unversioned file: ${filePath.path}", e)
                null
            }
        }
    }

    companion object {
        /**
         * Default id for snippet reviews, kept separate from the "default" id used for change
         * reviews.
         */
        const val SNIPPETS_REQUEST_ID = "snippets"

        private const val REVIEW_TIMEOUT_MS = 600000L // 10 minutes

        /**
         * The return type is nullable, so callers must handle a missing service.
         */
        fun getInstance(project: Project): CodeReviewService? {
            return project.getService(CodeReviewService::class.java)
        }
    }
}
