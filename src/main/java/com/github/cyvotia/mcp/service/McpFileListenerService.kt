/*
 * Watches the directory that holds the MCP configuration file using a java.nio WatchService, and
 * after a debounced change to a file named mcp.json it notifies listeners on the application
 * message bus. startWatchingConfigFile registers the watcher and launches one coroutine on the IO
 * scope. That coroutine blocks in take() and turns each matching event into a new timestamp on a
 * state flow. A child coroutine debounces that flow and calls handleConfigFileChange. The watch
 * job and watcher fields are shared state; stopWatchingConfigFile clears them, and restartWatcher
 * calls it before starting again.
 */
package com.github.cyvotia.mcp.service

import com.github.cyvotia.lang.agent.McpConfigurationListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.debounce
import java.io.File
import java.nio.file.Path
import java.nio.file.StandardWatchEventKinds
import java.nio.file.WatchService
import java.util.concurrent.CancellationException
import kotlin.time.DurationUnit
import kotlin.time.toDuration

@Service
class McpFileListenerService {
    companion object {
        /**
         * Returns the application-level instance from the platform service registry.
         */
        fun getInstance(): McpFileListenerService =
            ApplicationManager.getApplication().getService(McpFileListenerService::class.java)
    }

    private val LOG = Logger.getInstance(McpFileListenerService::class.java)
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the whole scope, and the IO
     * dispatcher suits the blocking take() call.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var watchJob: Job? = null
    private var fileWatcher: WatchService? = null
    
    /**
     * Holds the time of the last matching event. Timestamps are used because a state flow drops a
     * value equal to its current one, so each event must set a new value.
     */
    private val configChanges = MutableStateFlow(0L)
    private val debounceDelay = 300L.toDuration(DurationUnit.MILLISECONDS)

    /**
     * Maps the resolved java.io.File to a VirtualFile, and gives null when either lookup finds
     * nothing.
     */
    fun getConfigFile(): VirtualFile? = resolveConfigFile()?.let { file ->
        LocalFileSystem.getInstance().findFileByIoFile(file)
    }

    /**
     * Any exception from the configuration service is logged and becomes null, so callers only
     * need a null check.
     */
    private fun resolveConfigFile(): File? {
        try {
            return McpConfigurationService.getInstance().getConfigFile()
        } catch (e: Exception) {
            LOG.error("Failed to get config file", e)
            return null
        }
    }

    fun startWatchingConfigFile() {
        // A non-null job means a watch is running, so later calls do nothing until
        // stopWatchingConfigFile clears the field.
        if (watchJob != null) return // Already watching

        val configFile = resolveConfigFile()
        if (configFile == null) {
            LOG.error("Cannot start watching config file - file creation failed")
            return
        }

        // WatchService watches directories, not single files, so the parent is registered and
        // events are filtered by file name below.
        val watchPath = configFile.toPath().parent
        
        try {
            val watcher = watchPath.fileSystem.newWatchService()
            fileWatcher = watcher
            
            watchPath.register(
                watcher,
                StandardWatchEventKinds.ENTRY_MODIFY,
                StandardWatchEventKinds.ENTRY_CREATE
            )

            watchJob = scope.launch {
                var isInitialLoad = true
                launch {
                    configChanges
                        .debounce(debounceDelay)
                        .collect {
                            // The state flow replays its current value on collection; skip that first emission
                            if (!isInitialLoad) {
                                handleConfigFileChange(configFile)
                            }
                            // For example, events at 0 ms and 200 ms produce one call about 300 ms
                            // after the second, because debounce waits for 300 ms of quiet.
                            isInitialLoad = false
                        }
                }

                while (isActive) {
                    try {
                        // take() blocks this IO thread until at least one event is queued for a
                        // key.
                        val key = watcher.take()
                        
                        key.pollEvents()
                            .mapNotNull { it.context() as? Path }
                            .filter { it.fileName.toString() == "mcp.json" }
                            .forEach { _ ->
                                configChanges.value = System.currentTimeMillis()
                            }

                        // reset() must be called to receive further events on this key; false
                        // means the directory can no longer be watched.
                        if (!key.reset()) {
                            LOG.warn("Watch key is no longer valid, restarting watcher")
                            delay(1000)
                            // The loop breaks because restartWatcher launches a fresh job to take
                            // its place.
                            restartWatcher()
                            break
                        }
                    } catch (e: Exception) {
                        // Coroutine cancellation is rethrown so that stopping the job is not
                        // logged as a watcher error.
                        if (e is CancellationException) throw e
                        LOG.warn("Error in file watcher, attempting to restart", e)
                        delay(1000)
                        restartWatcher()
                        break
                    }
                }
            }
            fileWatcher = watcher
        } catch (e: Exception) {
            LOG.error("Failed to start file watcher", e)
            stopWatchingConfigFile()
        }
    }

    internal fun restartWatcher() {
        stopWatchingConfigFile()
        startWatchingConfigFile()
    }

    /**
     * Returns quietly if the file is missing. Otherwise it reparses the configuration through the
     * configuration service and notifies listeners only when that configuration is valid.
     */
    internal suspend fun handleConfigFileChange(configFile: File) {
        try {
            val content = if (configFile.exists()) {
                configFile.readText()
            } else {
                null
            }?:return
            val isConfigValid = McpConfigurationService.getInstance().getMcpServersConfigurationFromFile().valid
            if (!isConfigValid) return
            // Listeners are notified on the main dispatcher, and their failures are logged
            // separately from read errors.
            withContext(Dispatchers.Main) {
                try {
                    ApplicationManager.getApplication().messageBus
                        .syncPublisher(McpConfigurationListener.TOPIC)
                        .onServersConfigurationChanged()
                } catch (e: Exception) {
                    LOG.error("Failed to handle configuration changes", e)
                }
            }
        } catch (e: Exception) {
            LOG.error("Failed to read config file", e)
        }
    }

    /**
     * Cancels the job before closing the watcher. The fields are reset even if closing throws, so
     * a later start is not blocked.
     */
    fun stopWatchingConfigFile(){
        try{
            watchJob?.cancel()
            fileWatcher?.close()
        }catch (e:Throwable){
            LOG.warn("Error while stopping file watcher", e)
        }

        watchJob = null
        fileWatcher = null
    }

}
