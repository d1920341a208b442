/*
 * Queues file create, change and delete notifications in an unbounded channel and, on a fixed
 * interval, drains them into one change event for the workspace. Each callback goes through add,
 * which sends from its own coroutine while holding eventsMutex. A loop started in init calls
 * publishChanges every publishInterval, and publishChanges holds the same mutex while draining.
 * URIs that were published are then recorded in processedFileEvents.
 */
package com.github.cyvotia.chat.conversation.agent.workspace

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.platform.utils.observability.Logger
import kotlin.time.Duration
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

data class BatchingFileWatcher internal constructor(
    private val log: Logger,
    private val workspace: Workspace,
    private val changePublisher: WorkspaceFileWatcherChangePublisher,
    private val publishInterval: Duration,
    private val processedFileEvents: BoundedLRUCache<String>,
) : FileWatcher {

    private val scope = CopilotPluginService.coroutineScope
    /**
     * Unlimited capacity means send never waits for space, so a sender holding the mutex never
     * blocks on a full channel.
     */
    private val events = Channel<WatchedFileEvent>(capacity = Channel.UNLIMITED)
    private val eventsMutex = Mutex()

    init {
        // Every instance starts its own loop, which runs until the shared scope is cancelled; the
        // first publish comes one interval after construction.
        scope.launch(Dispatchers.IO) {
            while (this.isActive) {
                delay(publishInterval)
                publishChanges()
            }
        }
    }

    override fun onFileCreated(file: WorkspaceFile) {
        add(events, file, WatchedFileChangeType.CREATED)
    }

    override fun onFileChanged(file: WorkspaceFile) {
        add(events, file, WatchedFileChangeType.CHANGED)
    }

    override fun onFileDeleted(file: WorkspaceFile) {
        add(events, file, WatchedFileChangeType.DELETED)
    }

    /**
     * Each event is sent from its own coroutine, started undispatched so it takes its place at the
     * fair mutex in call order. The mutex keeps sends out of a drain in progress.
     */
    private fun add(channel: Channel<WatchedFileEvent>, file: WorkspaceFile, type: WatchedFileChangeType) = scope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
        eventsMutex.withLock {
            channel.send(WatchedFileEvent(file.uri, type))
        }
    }

    private suspend fun publishChanges() {
        eventsMutex.withLock {
            try {
                val fileEvents = DedupedWatchedFileEvents()
                // While the mutex is held no sender can add, so the isEmpty check followed by
                // receive never suspends.
                while (!this.events.isEmpty) {
                    fileEvents.add(this.events.receive())
                }

                val changes = fileEvents.toList()
                // An empty batch publishes nothing and records nothing.
                if (changes.isNotEmpty()) {
                    changePublisher.publishChange(WatchedFilesChangeEvent(workspaceUri = workspace.uri, changes = changes))

                    // Remember the events that have been processed
                    changes.forEach { processedFileEvents.add(it.uri) }
                }
            } catch (t: Throwable) {
                // The error is logged and the loop keeps running, so the next tick tries again.
                log.warn("error attempting to publish watched file changes", t)
            }
        }
    }
}
