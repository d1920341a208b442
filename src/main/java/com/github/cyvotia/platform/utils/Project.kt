package com.github.cyvotia.platform.utils

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.Plugin
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.PluginService
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.plugin.isGitPluginEnabled
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.build.process.BuildProcessHandler
import com.intellij.execution.ExecutionListener
import com.intellij.execution.ExecutionManager
import com.intellij.execution.process.ProcessHandler
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener
import com.intellij.execution.testframework.sm.runner.SMTestProxy
import com.intellij.execution.ui.RunContentManager
import com.intellij.ide.DataManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.startup.StartupManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCopyEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.openapi.wm.ToolWindowId
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.ProjectScope
import com.intellij.project.stateStore
import com.intellij.util.messages.MessageBusConnection
import com.intellij.util.messages.Topic
import git4idea.repo.GitRepositoryManager
import java.nio.file.Path
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Shared by every function in this file and keyed to CopilotPluginService, so these messages
 * appear under that class's logger.
 */
val LOG = GitHubLogger(CopilotPluginService::class.java)

/**
 * Returns the most relevant project of the application.
 */
val project: Project
    get() = ProjectUtils.getBestProject()

/**
 * Returns the workspace ID of the project.
 *
 * The workspace ID is a unique identifier assigned to the project workspace.
 *
 * @return The project workspace ID as a [String], or null if there is none.
 */
val Project.id: String?
    get() = this.stateStore.projectWorkspaceId

/**
 * Returns the [VirtualFile] directory of the project.
 */
val Project.dir: VirtualFile?
    get() = ProjectUtil.guessProjectDir(this)

/**
 * Returns the [Path] to the .idea folder.
 */
val Project.ideaDir: Path?
    get() = this.stateStore.directoryStorePath

/**
 * Returns the currently active [Editor] in the project.
 */
val Project.currentEditor: Editor?
    get() = runOnEdtAndWait { FileEditorManager.getInstance(this).selectedTextEditor }

/**
 * Returns the currently active [VirtualFile] in the project.
 */
val Project.currentFile: VirtualFile?
    get() = currentEditor?.file

/**
 * Returns the URI string of the currently active file in the project,
 * or null if no file is currently active.
 *
 * @return The URI string of the current file, or null if no file is active.
 */
val Project.currentFileUri: String?
    get() = currentFile?.uri

/**
 * Returns the [RunContentManager] for the project.
 *
 * The `RunContentManager` manages the content in the run tool window,
 * including consoles, run contents, and execution outputs.
 *
 * @return The [RunContentManager] associated with the project.
 */
val Project.runContentManager: RunContentManager
    get() = RunContentManager.getInstance(this)

/**
 * Provides access to the [ProjectFileIndex] for the current project.
 *
 * The `ProjectFileIndex` is used to resolve virtual files into modules, libraries,
 * or source roots, and provides insights into the project's structure and
 * configurations.
 *
 * @return The [ProjectFileIndex] instance associated with the current project.
 */
val Project.index: ProjectFileIndex
    get() = ProjectFileIndex.getInstance(this)

/**
 * Provides access to the [FileStatusManager] for the current project.
 *
 * The `FileStatusManager` is responsible for managing file statuses,
 * such as whether files are modified, untracked, or ignored by version control systems.
 * It is useful for querying and updating the status of files in the project.
 *
 * @return The [FileStatusManager] instance associated with the current project.
 */
val Project.fileStatusManager: FileStatusManager
    get() = FileStatusManager.getInstance(this)

/**
 * Returns the projectScope of the project.
 *
 * @return The global search scope of the project.
 */
val Project.projectScope: GlobalSearchScope
    get() = ProjectScope.getProjectScope(this)

/**
 * Returns the librariesScope of the project.
 *
 * @return The global search scope of the libraries.
 */
val Project.librariesScope: GlobalSearchScope
    get() = ProjectScope.getLibrariesScope(this)

/**
 * Returns a list of all open files in the editor.
 *
 * This function retrieves the array of currently open files from the `FileEditorManager`
 * and converts it to a list.
 *
 * @return A list of `VirtualFile` objects representing all open files in the editor.
 */
val Project.openFiles: List<VirtualFile>
    get() = FileEditorManager.getInstance(this).openFiles.toList()

/**
 * Returns the index readiness of the project.
 *
 * @return The index readiness of the project.
 */
val Project.isIndexReady: Boolean
    get() =
        try {
            // Any failure while reading the dumb state, for example on a project that is being
            // disposed, counts as "not ready" rather than propagating.
            !DumbService.getInstance(this).isDumb
        } catch (e: Throwable) {
            // Errors are swallowed here, so callers cannot tell "indexing in progress" from
            // "service unavailable".
            false
        }

/**
 * Runs the given block when the project is disposed; only logs if the project is already disposed.
 */
fun Project.onDisposed(block: () -> Unit) {
    // On an already disposed project the block is never run; the call only logs at debug level,
    // with an exception attached for the stack trace.
    if (isDisposed) {
        LOG.debug("JetBrains platform Project is referenced when already disposed.", IllegalStateException("Project is already disposed, cannot register onDisposed block."))
    } else {
        // The project is the parent disposable, so the block runs once, when the project is
        // disposed. Nothing here unregisters it earlier.
        Disposer.register(this, Disposable { block() })
    }
}

/**
 * Creates a new [DataContext] associated with this [Project].
 */
fun Project.newDataContext(): DataContext {
    // The context carries only the project, with no editor, file or component data.
    return SimpleDataContext.getProjectContext(this)
}

/**
 * Creates a new [AnActionEvent] for the given [project].
 *
 * @param place The place where the action is invoked, defaults to "unknown".
 * @param presentation The presentation of the action, default is null.
 * @param context The data context for the action, default is the new data context of the project.
 * @return A new instance of [AnActionEvent].
 */
fun Project.newActionEvent(
    place: String = ActionPlaces.UNKNOWN,
    presentation: Presentation? = null,
    context: DataContext = newDataContext()
): AnActionEvent {
    // With the default context, actions that need an editor or a file find none in the event.
    return AnActionEvent.createFromDataContext(place, presentation, context)
}

/**
 * Iterates over the content files of the project, applying a filter and executing an iterator action on each file.
 *
 * @param filter A predicate function to filter the files to be included in the iteration.
 * @param iterator A function to be executed on each file that matches the filter.
 */
fun Project.iterateFiles(
    filter: (VirtualFile) -> Boolean = { true },
    iterator: (VirtualFile) -> Unit
) {
    // The first lambda is the per-file processor and the second is the filter. The filter decides
    // which files reach the processor.
    ProjectFileIndex.getInstance(this).iterateContent(
        {
            iterator(it)
            // Always returns true, so the whole content is walked. Use
            // iterateFilesWithEarlyTermination to stop early.
            true
        },
        {
            // Directories are excluded before the caller's filter is asked, so neither the filter
            // result nor the iterator ever sees a directory.
            !it.isDirectory && filter(it)
        },
    )
}

/**
 * Iterates over the content files of the project, applying a filter and executing an iterator action on each file.
 * Terminates the iteration if the iterator returns false.
 *
 * @param filter A predicate function to filter the files to be included in the iteration.
 * @param iterator A function to be executed on each file that matches the filter and will be terminated when the iterator returns false.
 */
fun Project.iterateFilesWithEarlyTermination(
    filter: (VirtualFile) -> Boolean = { true },
    iterator: (VirtualFile) -> Boolean
) {
    ProjectFileIndex.getInstance(this).iterateContent(
        {
            // The iterator's result is returned to iterateContent, so returning false stops the
            // walk after the current file.
            iterator(it)
        },
        {
            // As in iterateFiles, directories never reach the caller's filter or the iterator.
            !it.isDirectory && filter(it)
        },
    )
}

/**
 * Executes the given block of code once the project is initialized.
 */
fun Project.runWhenInitialized(block: () -> Unit) {
    // On an initialized project the block runs at once on the calling thread. Otherwise it is
    // deferred until the project has been opened.
    if (this.isInitialized) {
        block()
    } else {
        StartupManager.getInstance(this).runAfterOpened {
            block()
        }
    }
}

/**
 * Executes the provided block of code when the project is ready for indexing.
 */
fun Project.runWhenIndexReady(block: () -> Unit) {
    val dumbService = DumbService.getInstance(this)
    // In smart mode the block runs at once on the calling thread. In dumb mode it is queued and
    // runs once indexing finishes.
    if (dumbService.isDumb) {
        dumbService.runWhenSmart {
            block()
        }
    } else {
        block()
    }
}

/**
 * Waits until the project index is ready for use.
 *
 * This function ensures the project is not in the "dumb mode," where indexing is incomplete
 * and searches or other index-based operations could fail.
 */
fun Project.waitUntilIndexReady() {
    // Blocks the calling thread until the project leaves dumb mode. It returns at once if indexing
    // is already complete.
    DumbService.getInstance(this).waitForSmartMode()
}

/**
 * Waits for the project's version control system (VCS) to initialize.
 *
 * If the Git plugin is not enabled, this function logs a warning and returns early.
 * Otherwise, it first waits for the VCS manager to complete its initialization, then waits for any
 * Git repositories' untracked files to finish updating.
 *
 * @throws InterruptedException If the thread is interrupted while waiting
 */
fun Project.waitUntilGitInitialized() {
    // When the Git plugin is disabled this returns at once after a warning, without waiting for
    // VCS at all.
    val pluginService = PluginService()
    if (!pluginService.isGitPluginEnabled()) {
        LOG.warn("Git plugin ${Plugin.GIT.getId()} is not enabled, skipping git initialization wait.")
        return
    }

    // The flag is set by the VCS manager callback, which may run later or right away if
    // initialization is already done.
    val isVcsInitialized = AtomicBoolean(false)
    ProjectLevelVcsManager.getInstance(this).runAfterInitialization {
        isVcsInitialized.set(true)
    }
    // Polls every 50 ms with no timeout, so the calling thread blocks until the callback has run.
    // An interrupt surfaces as InterruptedException from sleep.
    while (!isVcsInitialized.get()) {
        Thread.sleep(50)
    }

    // The repository list is read once, after VCS initialization. Repositories registered later
    // are not waited on.
    val repos = GitRepositoryManager.getInstance(this).repositories
    repos.forEach { repo ->
        while (repo.untrackedFilesHolder.isInUpdateMode) {
            // Each repository is waited on in turn until its untracked-files holder leaves update
            // mode, again with no timeout.
            Thread.sleep(50)
        }
    }
}

/**
 * Subscribes to a specified topic on the project's message bus with a handler.
 *
 * @param topic The topic to subscribe to.
 * @param handler The handler that will process messages for the subscribed topic.
 * @return A MessageBusConnection representing this subscription.
 */
fun <T> Project.subscribe(topic: Topic<T>, handler: T): MessageBusConnection {
    // The connection has no parent disposable. It stays active until the returned connection is
    // disconnected or the project's message bus is disposed.
    val connection = messageBus.connect()
    connection.subscribe(topic, handler)
    return connection
}

/**
 * Subscribes to project execution DI topic.
 *
 * @param executionListener The execution listener to be invoked.
 */
fun Project.subscribeToExecution(executionListener: ExecutionListener) {
    // The connection is not returned, so this subscription cannot be removed by the caller. It
    // lasts as long as the project's message bus.
    subscribe(ExecutionManager.EXECUTION_TOPIC, executionListener)
}

/**
 * Subscribes to project execution DI topic.
 *
 * @param onStarting Executed when a run is initiated, providing executor ID, the execution environment, and process handler.
 * @param onStarted Executed after a run is started, providing executor ID, the execution environment, and process handler.
 * @param onTerminating Executed when the process is terminating, providing executor ID, the execution environment, and process handler.
 * @param onTerminated Executed when the process has terminated, providing executor ID, the execution environment, process handler, and exit code.
 */
fun Project.subscribeToExecution(
    onStarting: (executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _, _ -> },
    onStarted: (executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _, _ -> },
    onTerminating: (executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _, _ -> },
    onTerminated: (executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) -> Unit = { _, _, _, _ -> }
) {
    // Each phase is forwarded to its own callback, and phases left at their default are no-ops.
    // Every call adds a new listener, so calling twice delivers each event twice.
    subscribeToExecution(
        object : ExecutionListener {
            override fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                onStarting(executorId, env, handler)
            }

            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                onStarted(executorId, env, handler)
            }

            override fun processTerminating(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                onTerminating(executorId, env, handler)
            }

            override fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {
                onTerminated(executorId, env, handler, exitCode)
            }
        }
    )
}

/**
 * Subscribes to execution process start events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the execution process start, providing the executor ID,
 *                the execution environment, and the associated process handler.
 */
fun Project.onExecutionStarting(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) {
    // Subscribes a new listener on every call. It listens for all executors, not only run.
    subscribeToExecution(onStarting = handler)
}

/**
 * Subscribes to execution process start events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the execution process start, providing the executor ID,
 *                the execution environment, and the associated process handler.
 */
fun Project.onExecutionStarted(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToExecution(onStarted = handler)
}

/**
 * Subscribes to execution process termination events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the execution process termination, providing the executor ID,
 *                the execution environment, and the associated process handler.
 */
fun Project.onExecutionTerminating(handler: (String, ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToExecution(onTerminating = handler)
}

/**
 * Subscribes to execution process termination events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the execution process termination, providing the executor ID,
 *                the execution environment, the associated process handler, and the process exit code.
 */
fun Project.onExecutionTerminated(handler: (String, ExecutionEnvironment, ProcessHandler, Int) -> Unit) {
    subscribeToExecution(onTerminated = handler)
}

/**
 * Subscribes to build DI topic.
 *
 * @param onStarting Executed when a run is initiated, providing the execution environment and process handler.
 * @param onStarted Executed after a run is started, providing the execution environment and process handler.
 * @param onTerminating Executed when the process is terminating, providing the execution environment and process handler.
 * @param onTerminated Executed when the process has terminated, providing the execution environment, process handler, and exit code.
 */
fun Project.subscribeToBuild(
    onStarting: (env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _ -> },
    onStarted: (env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _ -> },
    onTerminating: (env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _ -> },
    onTerminated: (env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) -> Unit = { _, _, _ -> }
) {
    // Build events are told apart by the process handler type only. The executor id is ignored, so
    // a build started by any executor is reported.
    subscribeToExecution(
        object : ExecutionListener {
            override fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                ifBuild(handler) { onStarting(env, handler) }
            }

            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                ifBuild(handler) { onStarted(env, handler) }
            }

            override fun processTerminating(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                ifBuild(handler) { onTerminating(env, handler) }
            }

            override fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {
                ifBuild(handler) { onTerminated(env, handler, exitCode) }
            }

            private fun ifBuild(processHandler: ProcessHandler, block: () -> Unit) {
                // Processes whose handler is not a BuildProcessHandler are dropped for all four
                // phases.
                if (processHandler is BuildProcessHandler) block()
            }
        }
    )
}

/**
 * Subscribes to build start events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the build start, providing the execution environment
 *                and the associated process handler.
 */
fun Project.onBuildStarting(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToBuild(onStarting = handler)
}

/**
 * Subscribes to build start events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the build start, providing the execution environment
 *                and the associated process handler.
 */
fun Project.onBuildStarted(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToBuild(onStarted = handler)
}

/**
 * Subscribes to build termination events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the build termination, providing the execution environment
 *                and the associated process handler.
 */
fun Project.onBuildTerminating(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToBuild(onTerminating = handler)
}

/**
 * Subscribes to build termination events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the build termination, providing the execution environment,
 *                the associated process handler, and the process exit code.
 */
fun Project.onBuildTerminated(handler: (ExecutionEnvironment, ProcessHandler, Int) -> Unit) {
    subscribeToBuild(onTerminated = handler)
}

/**
 * Subscribes to debug DI topic.
 *
 * @param onStarting Executed when a run is initiated, providing the execution environment and process handler.
 * @param onStarted Executed after a run is started, providing the execution environment and process handler.
 * @param onTerminating Executed when the process is terminating, providing the execution environment and process handler.
 * @param onTerminated Executed when the process has terminated, providing the execution environment, process handler, and exit code.
 */
fun Project.subscribeToDebug(
    onStarting: (env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _ -> },
    onStarted: (env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _ -> },
    onTerminating: (env: ExecutionEnvironment, handler: ProcessHandler) -> Unit = { _, _ -> },
    onTerminated: (env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) -> Unit = { _, _, _ -> }
) {
    // Debug events are told apart by the executor id only. The process handler type is not looked
    // at.
    subscribeToExecution(
        object : ExecutionListener {
            override fun processStarting(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                ifDebug(executorId) { onStarting(env, handler) }
            }

            override fun processStarted(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                ifDebug(executorId) { onStarted(env, handler) }
            }

            override fun processTerminating(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler) {
                ifDebug(executorId) { onTerminating(env, handler) }
            }

            override fun processTerminated(executorId: String, env: ExecutionEnvironment, handler: ProcessHandler, exitCode: Int) {
                ifDebug(executorId) { onTerminated(env, handler, exitCode) }
            }

            private fun ifDebug(executorId: String, block: () -> Unit) {
                // Only an exact match with the debug executor id passes. Runs, builds under other
                // executors and custom executors are dropped.
                if (executorId == ToolWindowId.DEBUG) block()
            }
        }
    )
}

/**
 * Subscribes to debug process start events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the debug process start, providing the execution environment
 *                and the associated process handler.
 */
fun Project.onDebugStarting(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToDebug(onStarting = handler)
}

/**
 * Subscribes to debug process start events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the debug process start, providing the execution environment
 *                and the associated process handler.
 */
fun Project.onDebugStarted(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToDebug(onStarted = handler)
}

/**
 * Subscribes to debug process termination events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the debug process termination, providing the execution environment
 *                and the associated process handler.
 */
fun Project.onDebugTerminating(handler: (ExecutionEnvironment, ProcessHandler) -> Unit) {
    subscribeToDebug(onTerminating = handler)
}

/**
 * Subscribes to debug process termination events for a project and invokes a provided handler.
 *
 * @param handler The function to handle the debug process termination, providing the execution environment,
 *                the associated process handler, and the process exit code.
 */
fun Project.onDebugTerminated(handler: (ExecutionEnvironment, ProcessHandler, Int) -> Unit) {
    subscribeToDebug(onTerminated = handler)
}

/**
 * Subscribes to test execution events for a project and invokes a provided handler.
 */
fun Project.subscribeToTestExecution(listener: TestExecutionListener) {
    // Every SMTRunnerEventsListener callback is forwarded unchanged to the given listener. The
    // connection is not returned, so this lasts as long as the project's message bus.
    subscribe(
        SMTRunnerEventsListener.TEST_STATUS,
        object : SMTRunnerEventsListener {
            override fun onTestingStarted(testsRoot: SMTestProxy.SMRootTestProxy) = listener.onTestingStarted(testsRoot)

            override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) = listener.onTestingFinished(testsRoot)

            override fun onTestsCountInSuite(count: Int) = listener.onTestsCountInSuite(count)

            override fun onTestStarted(test: SMTestProxy) = listener.onTestStarted(test)

            override fun onTestFinished(test: SMTestProxy) = listener.onTestFinished(test)

            override fun onTestFailed(test: SMTestProxy) = listener.onTestFailed(test)

            override fun onTestIgnored(test: SMTestProxy) = listener.onTestIgnored(test)

            override fun onSuiteFinished(suite: SMTestProxy) = listener.onSuiteFinished(suite)

            override fun onSuiteStarted(suite: SMTestProxy) = listener.onSuiteStarted(suite)

            override fun onCustomProgressTestsCategory(categoryName: String?, testCount: Int) = listener.onCustomProgressTestsCategory(categoryName, testCount)

            override fun onCustomProgressTestStarted() = listener.onCustomProgressTestStarted()

            override fun onCustomProgressTestFailed() = listener.onCustomProgressTestFailed()

            override fun onCustomProgressTestFinished() = listener.onCustomProgressTestFinished()

            override fun onSuiteTreeNodeAdded(testProxy: SMTestProxy?) = listener.onSuiteTreeNodeAdded(testProxy)

            override fun onSuiteTreeStarted(suite: SMTestProxy?) = listener.onSuiteTreeStarted(suite)
        }
    )
}

/**
 * Subscribes to file events for the current project and invokes a provided handler.
 *
 * This function uses the project's message bus to connect to file change events
 * and delegate handling to the provided `listener`.
 *
 * @param listener The file event listener that will handle the file events.
 */
fun Project.subscribeToFileEvents(listener: FileEventListener) {
    subscribe(
        VirtualFileManager.VFS_CHANGES,
        object : BulkFileListener {
            // Deletes are reported from before(), while the file still exists and can still be
            // checked with isInContent; after() has no delete branch. Events without a file are
            // skipped.
            override fun before(events: List<VFileEvent>) = events.forEach { event ->
                event.file?.let { file ->
                    if (event is VFileDeleteEvent && index.isInContent(file)) {
                        listener.onDelete(event)
                    }
                }
            }

            // Only events whose file is in project content reach the listener. Event types not
            // listed in the when, and events with a null file, are dropped without notice.
            override fun after(events: List<VFileEvent>) = events.forEach { event ->
                event.file?.let { file ->
                    if (index.isInContent(file)) {
                        // A move is checked against the file as it is after the event, so a move
                        // into content is reported and a move out of content is not.
                        when (event) {
                            is VFileMoveEvent -> listener.onMove(event)
                            is VFileCopyEvent -> listener.onCopy(event)
                            is VFileCreateEvent -> listener.onCreate(event)
                            is VFileContentChangeEvent -> listener.onEdit(event)
                            is VFilePropertyChangeEvent -> listener.onPropertyChange(event)
                        }
                    }
                }
            }
        }
    )
}

/**
 * Retrieves the most relevant or active project from the current application context.
 *
 * This function attempts to resolve the best project by pulling data from the current focus
 * or fallback to available open projects or a default project.
 *
 * @return The best-matching project or the default project if no other project is available.
 */
fun ProjectManager.getBestProject(dataManager: DataManager = DataManager.getInstance()): Project {
    return try {
        // Waits at most 1000 ms for the focused component's data context. On timeout the focus is
        // ignored and the same fallback order as below is used.
        val dataContext = dataManager.dataContextFromFocusAsync.blockingGet(1000)
        // Priority is the project of the focused component, then the first open project, then the
        // default project, so the result is never null.
        dataContext?.getData(CommonDataKeys.PROJECT) ?: openProjects.firstOrNull() ?: defaultProject
    } catch (e: TimeoutException) {
        // Fallback to open projects or default project when timeout occurs
        openProjects.firstOrNull() ?: defaultProject
    }
}
