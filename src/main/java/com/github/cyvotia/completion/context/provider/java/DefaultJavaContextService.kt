package com.github.cyvotia.completion.context.provider.java

import com.github.cyvotia.completion.context.provider.java.plugin.JavaPlugin
import com.github.cyvotia.platform.utils.runWhenIndexReady
import com.github.cyvotia.platform.utils.runWhenInitialized
import com.github.cyvotia.platform.utils.subscribe
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.await

/**
 * Implementation of the Java Context Service, designed to collect and manage Java-specific contexts.
 */
@Suppress("UnstableApiUsage")
internal data class DefaultJavaContextService(
    private val scope: CoroutineScope,
    private val project: Project,
    private val plugin: JavaPlugin?,
) : JavaContextService {
    /**
     * The currently active file in the editor, along with its retrieved Java context.
     */
    @Volatile
    private var activeFile: ActiveFile? = null

    /**
     * Job responsible for updating the active file context at regular intervals.
     */
    private var updateActiveFileJob: Job? = null

    /**
     * Without a plugin no listener is registered, so activeFile stays null and contextForFile
     * always returns null.
     */
    init {
        plugin?.let {
            initFileListener()
        }
    }

    /**
     * Retrieves the Java context associated with a given file.
     *
     * @param file The file for which to retrieve the Java context.
     * @return The Java context result if available, otherwise null.
     */
    override fun contextForFile(file: VirtualFile): JavaContextResult? {
        // Only the file of the current polling loop is served; any other file yields null.
        val current = activeFile
        return if (file == current?.file) {
            current.context
        } else {
            null
        }
    }

    /**
     * Sets up the listener to monitor changes in the editor state, such as switching between files.
     */
    private fun initFileListener() {
        // Both the initial selection and the listener wait for indexes; the initial selection also
        // waits for project initialization.
        project.runWhenIndexReady {
            project.runWhenInitialized {
                FileEditorManager.getInstance(project).selectedEditor?.file?.let(::setActiveFile)
            }
            project.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    setActiveFile(event.newFile)
                }
            })
        }
    }

    /**
     * Sets the currently active file and triggers periodic updates to its context.
     *
     * @param file The file to set as active. If null, clears the active file.
     */
    @Synchronized
    internal fun setActiveFile(file: VirtualFile?) {
        // Cancel the previous loop first so two loops never overwrite activeFile for different
        // files.
        updateActiveFileJob?.cancel()
        if (file == null) {
            activeFile = null
            return
        }
        // Fetches immediately, then refreshes every 10 seconds on the app executor until cancelled
        // by the next selection change.
        updateActiveFileJob = scope.launch(AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()) {
            while (isActive) {
                val result = getContextForFile(file)
                // Replaced only after the fetch completes, so a newly selected file gets null
                // until its first result arrives.
                synchronized(this@DefaultJavaContextService) {
                    if (isActive) activeFile = ActiveFile(file, result)
                }
                delay(10.seconds)
            }
        }
    }

    /**
     * Helper method to get the Java context for the given file.
     *
     * @param file The file for which to get the Java context.
     * @return The Java context result if available, otherwise null.
     */
    private suspend fun getContextForFile(file: VirtualFile): JavaContextResult? {
        // Null when there is no plugin or the plugin returns no promise.
        return plugin?.getContextForFile(file)?.await()
    }
}
