/*
 * Watches the directory that holds the global instructions file with a Java NIO WatchService and,
 * once changes settle, announces on the application message bus that the instructions
 * configuration changed. startWatchingConfigFile registers the directory and launches a coroutine
 * that blocks on the watcher, keeps only events for instruction or prompt files, and stamps a
 * state flow with the current time. A child coroutine debounces that flow and calls
 * handleConfigFileChange. The watch job and watcher are shared mutable state:
 * stopWatchingConfigFile cancels and clears both, and restartWatcher depends on that clearing to
 * start again.
 */
package com.github.cyvotia.copilotInstructions.service

import com.github.cyvotia.lang.agent.CopilotInstructionsConfigurationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Service that watches the global custom instructions configuration files for changes.
 */
@Service
class CopilotInstructionsFileListenerService {
    private val LOG = Logger.getInstance(CopilotInstructionsFileListenerService::class.java)
    /**
     * The IO dispatcher suits the blocking take loop, and SupervisorJob keeps one failed child
     * from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var watchJob: Job? = null
    private var fileWatcher: WatchService? = null
    /**
     * Holds the time of the latest relevant event. A StateFlow ignores a write equal to its
     * current value, so two writes in the same millisecond count as one change.
     */
    private val configChanges = MutableStateFlow(0L)

    companion object {
        fun getInstance(): CopilotInstructionsFileListenerService =
            ApplicationManager.getApplication().getService(CopilotInstructionsFileListenerService::class.java)
    }

    private val debounceDelay = 300.milliseconds

    /**
     * Gets the global instructions file, if it exists.
     */
    fun getCopilotInstructionsFile(): VirtualFile? {
        return LocalFileSystem.getInstance().findFileByIoFile(globalCopilotInstructionsIoFile())
    }

    /**
     * Gets the global git commit instructions file, if it exists.
     */
    fun getGitCommitInstructionsFile(): VirtualFile? {
        return LocalFileSystem.getInstance().findFileByIoFile(globalGitCommitInstructionsIoFile())
    }

    private fun globalCopilotInstructionsIoFile(): File =
        CopilotInstructionsConfigurationService.getInstance()
            .getConfigFile("global-copilot-instructions.md", "")

    private fun globalGitCommitInstructionsIoFile(): File =
        CopilotInstructionsConfigurationService.getInstance()
            .getConfigFile(
                "global-git-commit-instructions.md",
                ""
            )

    /**
     * Starts listening for changes in the directory containing the config files.
     */
    fun startWatchingConfigFile() {
        // Guard against a second watcher. It only reopens once stopWatchingConfigFile has set
        // watchJob back to null.
        if (watchJob != null) return

        val instructionsFile = globalCopilotInstructionsIoFile()
        // The parent directory is registered because a WatchService watches directories, not
        // single files.
        val configDir = instructionsFile.toPath().parent

        try {
            fileWatcher = configDir.fileSystem.newWatchService().also { watcher ->
                fileWatcher = watcher
                configDir.register(
                    watcher,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE
                )

                watchJob = scope.launch {
                    // A StateFlow gives its current value (0L) to a new collector, so the first
                    // debounced value is skipped to avoid a notification at startup.
                    var isInitialEvent = true
                    launch {
                        configChanges
                            .debounce(debounceDelay)
                            .collect {
                                if (!isInitialEvent) {
                                    handleConfigFileChange()
                                }
                                isInitialEvent = false
                            }
                    }

                    try {
                        while (isActive) {
                            // Blocks this IO thread until the watcher has events. Coroutine
                            // cancellation alone does not wake it.
                            val key = watcher.take()
                            val changedFiles = key.pollEvents()
                                .mapNotNull { it.context() as? java.nio.file.Path }
                                .filter { path ->
                                    // Watch both main config files and individual instruction files
                                    val fileName = path.fileName.toString()
                                    // The event context is the file name relative to the watched
                                    // directory, so names are matched directly. Any other file in
                                    // the directory is ignored.
                                    fileName == "global-copilot-instructions.md" ||
                                    fileName == "global-git-commit-instructions.md" ||
                                    fileName.endsWith(".instructions.md") ||
                                    fileName.endsWith(".prompt.md")
                                }

                            // Every matching event overwrites the timestamp, and debounce waits
                            // for 300 ms of quiet. For example, events at t=0 and t=100 ms produce
                            // one handleConfigFileChange call at about t=400 ms.
                            changedFiles.forEach {
                                configChanges.value = System.currentTimeMillis()
                            }

                            // reset returns false once the key is no longer valid, for example
                            // when the directory is gone or the watcher is closed. The loop then
                            // waits one second and rebuilds the watcher.
                            if (!key.reset()) {
                                LOG.warn("Watch key is no longer valid, restarting watcher")
                                delay(1000)
                                restartWatcher()
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // Cancellation is rethrown so that stopWatchingConfigFile can end the
                        // coroutine instead of triggering a restart.
                        if (e is kotlinx.coroutines.CancellationException) throw e
                        LOG.warn("Error in file watcher, attempting to restart", e)
                        delay(1000)
                        restartWatcher()
                    }
                }
            }
        } catch (e: Exception) {
            LOG.error("Failed to start file watcher", e)
            stopWatchingConfigFile()
        }
    }

    /**
     * Stop must run first, because it nulls watchJob and only then does the guard in
     * startWatchingConfigFile let a new watcher start.
     */
    private fun restartWatcher() {
        stopWatchingConfigFile()
        startWatchingConfigFile()
    }

    private suspend fun handleConfigFileChange() {
        try {
            // The configuration is read and the change is published on the main dispatcher. The
            // inner catch logs failures from those reads.
            withContext(Dispatchers.Main) {
                try {
                    // Check if configuration is still valid after changes
                    val copilotInstructionsResult = CopilotInstructionsConfigurationService.getInstance().getCopilotInstructionsFromFile()
                    val gitCommitInstructionsResult = CopilotInstructionsConfigurationService.getInstance().getGitCommitInstructionsFromFile()
                    val allInstructionFiles = CopilotInstructionsConfigurationService.getInstance().getAllGlobalInstructionFiles()
                    val allPromptFiles = CopilotInstructionsConfigurationService.getInstance().getAllGlobalPromptFiles()

                    // Listeners are notified only if at least one source still yields something.
                    // When both main files are invalid and no instruction or prompt files remain,
                    // nothing is published.
                    if (copilotInstructionsResult.valid || gitCommitInstructionsResult.valid || 
                        allInstructionFiles.isNotEmpty() || allPromptFiles.isNotEmpty()) {
                        ApplicationManager.getApplication().messageBus
                            .syncPublisher(CopilotInstructionsConfigurationListener.TOPIC)
                            .onInstructionsConfigurationChanged()
                    }
                } catch (e: Exception) {
                    LOG.error("Failed to handle configuration changes", e)
                }
            }
        } catch (e: Exception) {
            LOG.error("Failed to read config files", e)
        }
    }

    /**
     * Stops listening for changes to the config file.
     */
    fun stopWatchingConfigFile() {
        // The finally block clears both fields even if cancel or close throws, so a later start is
        // never blocked by a stale job.
        try {
            watchJob?.cancel()
            fileWatcher?.close()
        } catch (e: Throwable) {
            LOG.warn("Error while stopping file watcher", e)
        } finally {
            watchJob = null
            fileWatcher = null
        }
    }
}
