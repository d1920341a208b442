package com.github.cyvotia.chat.inline.status

import com.github.cyvotia.platform.utils.PlatformProjectService
import com.github.cyvotia.platform.utils.ProjectService
import com.github.cyvotia.platform.utils.openFiles
import com.github.cyvotia.platform.utils.runWhenInitialized
import com.github.cyvotia.platform.utils.subscribe
import com.github.cyvotia.platform.utils.uri
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import io.ktor.util.collections.ConcurrentSet
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implementation of [CachingInlineChatStatusService] that lays on top of [InlineChatStatusService]
 * In charge of lazily checking/caching the opened files
 *
 * @property inlineStatusService [InlineChatStatusService] used to identify enabled status
 */
class CachingStatusService(
    private val inlineStatusService: InlineChatStatusService = InlineChatStatusService(),
) : CachingInlineChatStatusService {
    /**
     * URIs of open files seen while globally disabled, to be checked once enabled again.
     * enabledFiles holds only URIs whose check succeeded.
     */
    private val uncheckedOpenFiles = ConcurrentSet<String>()
    private val enabledFiles = ConcurrentSet<String>()
    private val projectService: ProjectService<Project> = PlatformProjectService()
    private val isGloballyEnabled = AtomicBoolean(false)

    init {
        initStatusListeners()
        initOpenFilesAndFileListeners()
    }


    /**
     * False until the file's status check has called back, and for any file not open.
     */
    override fun isEnabledForFile(fileUri: String): Boolean = enabledFiles.contains(fileUri)

    override fun isGloballyEnabled(): Boolean = isGloballyEnabled.get()

    override fun onGloballyDisabled(subscriber: () -> Unit): InlineChatStatusSubscription =
        inlineStatusService.onGloballyDisabled(subscriber)

    private fun initStatusListeners() = inlineStatusService.run {
        onGloballyEnabled {
            // Set before draining so checkFile runs the file check instead of adding the URI back
            // to the unchecked set.
            isGloballyEnabled.set(true)
            // When globally enabled, check the opened files that we delayed
            uncheckedOpenFiles.forEach(::checkFile)
            uncheckedOpenFiles.clear()
        }
        onGloballyDisabled {
            isGloballyEnabled.set(false)
            // When globally disabled, populate the ignored files
            uncheckedOpenFiles.addAll(enabledFiles)
            enabledFiles.clear()
        }
    }


    /**
     * While globally disabled, checkFile only queues URIs, so files open at startup wait in the
     * unchecked set until enabled.
     */
    private fun initOpenFilesAndFileListeners() {
        // Check/Add for the current files for all projects
        projectService.getAllProjects().forEach { project ->
            checkOpenFiles(project)
            addFileListener(project)
        }
        projectService.onProjectOpened { project ->
            checkOpenFiles(project)
            addFileListener(project)
        }
    }

    private fun checkOpenFiles(project: Project) {
        // Check/Add for the current files
        project.runWhenInitialized {
            project.openFiles.forEach { checkFile(it.uri) }
        }
    }


    private fun addFileListener(project: Project) = project.subscribe(
        FileEditorManagerListener.FILE_EDITOR_MANAGER,
        object : FileEditorManagerListener {
            override fun fileOpened(source: FileEditorManager, file: VirtualFile) = checkFile(file.uri)

            // A closed file leaves both sets, so reopening it triggers a fresh check.
            override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                file.uri.let {
                    uncheckedOpenFiles.remove(it)
                    enabledFiles.remove(it)
                }
            }
        },
    )

    /**
     * Check a file status if the inline chat is enabled
     * Otherwise, add it to the delayed check list
     *
     * @param [uri] The URI of the file to check
     */
    private fun checkFile(uri: String) {
        if (isGloballyEnabled.get()) {
            // The URI is added from the status callback, so it may appear in enabledFiles only
            // after this returns.
            inlineStatusService.ifEnabledForFile(uri) { enabledFiles.add(uri) }
        } else uncheckedOpenFiles.add(uri)
    }
}
