/*
 * Answers watched-file requests for a workspace by returning at most the first 10000 files at
 * once. It then sends the rest, capped at 20000 files in total, as CREATED change events in
 * batches of 100 on a background coroutine. The constructor registers getWatchedFiles with the
 * request listener, so creating the single instance through init is what connects the handler.
 * Each workspace is subscribed to real-time changes once, and those watchers share
 * processedFileEvents with the batch sender so that URIs recorded there are dropped from later
 * batches. A job map keyed by workspace URI allows only one batch sender per workspace at a time.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.workspace.lsp.LspWorkspaceFileWatcherChangePublisher
import com.github.cyvotia.chat.conversation.agent.workspace.lsp.LspWorkspaceFileWatcherRequestListener
import com.github.cyvotia.chat.conversation.agent.workspace.project.ProjectWorkspaceService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

import io.ktor.util.collections.ConcurrentSet

import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from the companion's init.
 */
class WorkspaceFileWatcher private constructor(
    private val log: Logger,
    private val workspaceService: WorkspaceService,
    private val requestListener: WorkspaceFileWatcherRequestListener,
    private val changePublisher: WorkspaceFileWatcherChangePublisher,
    private val changePublishInterval: Duration,
) {

    /**
     * Holds the URIs of workspaces that already have a real-time watcher, so repeated requests
     * don't subscribe again.
     */
    private val watchedWorkspaces = ConcurrentSet<String>()
    /**
     * This one cache of up to 1000 URIs is passed to every BatchingFileWatcher and read by
     * processBatch to filter out files already reported.
     */
    private val processedFileEvents = BoundedLRUCache<String>(1000)
    /**
     * Maps a workspace URI to its in-flight batch-send job; the job's finally block removes the
     * entry.
     */
    private val runningAsyncSendWorkspaces = ConcurrentHashMap<String, Job>()

    companion object {
        private const val DEFAULT_FIRST_BATCH_SIZE = 10000
        private const val MAX_TOTAL_FILES_TO_SEND = 20000
        private const val DEFAULT_ASYNC_BATCH_SIZE = 100
        private const val DEFAULT_ASYNC_BATCH_DELAY_MS = 200L
        private var instance: WorkspaceFileWatcher? = null

        // Once an instance exists, later calls return it and ignore all arguments.
        fun init(
            log: Logger = GitHubLogger(WorkspaceFileWatcher::class.java),
            workspaceService: WorkspaceService = ProjectWorkspaceService(),
            requestListener: WorkspaceFileWatcherRequestListener = LspWorkspaceFileWatcherRequestListener,
            changePublisher: WorkspaceFileWatcherChangePublisher = LspWorkspaceFileWatcherChangePublisher,
            changePublishInterval: Duration = 3.toDuration(DurationUnit.SECONDS),
        ): WorkspaceFileWatcher = synchronized(this) {
            instance ?: WorkspaceFileWatcher(
                log,
                workspaceService,
                requestListener,
                changePublisher,
                changePublishInterval,
            ).also { instance = it }
        }
    }

    init {
        requestListener.init(::getWatchedFiles)
    }

    private fun getWatchedFiles(request: GetWatchedFilesRequest): GetWatchedFilesResponse {
        val workspace = workspaceService.getWorkspace(request.workspaceUri) ?: return GetWatchedFilesResponse(emptyList())

        // Get all files up to the maximum limit
        val allFiles = workspace.getFiles(request.excludeGitignoredFiles, request.excludeIdeIgnoredFiles)
        // Example: 25000 files gives limitedFiles 20000, firstBatch 10000 and hasMoreFiles true,
        // and the log reads "20000 (limited from 25000)".
        val limitedFiles = allFiles.take(MAX_TOTAL_FILES_TO_SEND)
        val firstBatch = limitedFiles.take(DEFAULT_FIRST_BATCH_SIZE)
        // Exactly 10000 files gives false, so no async job is started.
        val hasMoreFiles = limitedFiles.size > DEFAULT_FIRST_BATCH_SIZE

        val actualSize = limitedFiles.size
        val estimatedSize = if (allFiles.size > MAX_TOTAL_FILES_TO_SEND) {
            "$actualSize (limited from ${allFiles.size})"
        } else {
            actualSize.toString()
        }
        log.info("Watching $estimatedSize files in workspace: ${workspace.uri}, returning ${firstBatch.size} files immediately")

        // Send remaining files asynchronously in batches
        if (hasMoreFiles) {
            // Runs on the plugin coroutine scope, so the response below is not held up by the
            // remaining batches.
            sendRemainingFilesAsync(limitedFiles, workspace)
        }

        // Subscribe to real-time changes
        if (!watchedWorkspaces.contains(workspace.uri)) {
            // Only the first request for a workspace subscribes, so the exclude flags of later
            // requests don't change the existing watcher.
            workspace.watchFiles(
                request.excludeGitignoredFiles,
                request.excludeIdeIgnoredFiles,
                BatchingFileWatcher(log, workspace, changePublisher, changePublishInterval, processedFileEvents)
            )
            watchedWorkspaces.add(workspace.uri)
        }

        // Return the first batch immediately
        return GetWatchedFilesResponse(firstBatch.map { file -> file.uri })
    }

    private fun sendRemainingFilesAsync(limitedFiles: List<WorkspaceFile>, workspace: Workspace) {
        // Prevent duplicate async runs for the same workspace
        val existing = runningAsyncSendWorkspaces[workspace.uri]
        if (existing != null) {
            log.info("Async batch send already running for workspace: ${workspace.uri}, skipping duplicate.")
            return
        }
        // LAZY start keeps the body, including its finally, from running before registration; a
        // losing job is cancelled unstarted, so it never removes the winner's map entry.
        val job = CopilotPluginService.coroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                val remainingFiles = limitedFiles.drop(DEFAULT_FIRST_BATCH_SIZE)
                if (remainingFiles.isNotEmpty()) {
                    log.info("Sending ${remainingFiles.size} remaining files asynchronously in batches of $DEFAULT_ASYNC_BATCH_SIZE")
                    // With partial windows kept, 10000 remaining files make 100 batches of 100,
                    // and 150 files make batches of 100 and 50.
                    val batches = remainingFiles.windowed(DEFAULT_ASYNC_BATCH_SIZE, DEFAULT_ASYNC_BATCH_SIZE, true)
                    batches.forEachIndexed { index, batch ->
                        processBatch(batch, workspace, index + 1, batches.size)
                        delay(DEFAULT_ASYNC_BATCH_DELAY_MS) // Small delay between batches
                    }
                    log.info("Finished sending all remaining files for workspace: ${workspace.uri}")
                } else {
                    log.info("No remaining files to send for workspace: ${workspace.uri}")
                }
            } catch (e: Exception) {
                log.warn("Error sending remaining files asynchronously", e)
            } finally {
                // Frees the slot so that a later request can start a new send for this workspace.
                runningAsyncSendWorkspaces.remove(workspace.uri)
            }
        }
        if (runningAsyncSendWorkspaces.putIfAbsent(workspace.uri, job) != null) {
            job.cancel()
            log.info("Async batch send already running for workspace: ${workspace.uri}, skipping duplicate.")
            return
        }
        job.start()
    }

    private suspend fun processBatch(batch: List<WorkspaceFile>, workspace: Workspace, batchIndex: Int, totalBatches: Int) {
        // Deduplicate batch with recent events
        val batchUris = batch.map { it.uri }
        // Drops the URIs already in the shared cache; the batch is then rebuilt from the files
        // whose URIs remain.
        val filteredUris = processedFileEvents.filterNotContained(batchUris)
        val filteredBatch = batch.filter { it.uri in filteredUris }

        if (filteredBatch.isEmpty()) {
            log.debug("Skipping batch $batchIndex/$totalBatches as all files have been processed by real-time events")
            return
        }

        // Convert batch to change events and publish them
        val changes = filteredBatch.map { file ->
            WatchedFileEvent(file.uri, WatchedFileChangeType.CREATED)
        }
        changePublisher.publishChange(WatchedFilesChangeEvent(workspace.uri, changes))

        log.debug("Sent async batch $batchIndex/$totalBatches: ${filteredBatch.size} files (filtered from ${batch.size})")
    }
}
