/*
 * Supplies Java-specific completion context for a file, but only when the Java plugin is
 * installed. After init, one JavaContextService is kept for each open project and dropped when
 * that project closes. contextForFile finds the file's project, asks that project's service, and
 * converts the answer. A finished JavaContext becomes trait and code-snippet items, while a
 * pending one becomes a channel of item lists that follows each update.
 */
package com.github.cyvotia.completion.context.provider.java

import com.github.cyvotia.completion.context.provider.ContextItem
import com.github.cyvotia.completion.context.provider.ContextProvider
import com.github.cyvotia.completion.context.provider.FileContextResult
import com.github.cyvotia.completion.context.provider.buildContextItems
import com.github.cyvotia.completion.context.provider.command.ContextProviderSelector
import com.github.cyvotia.completion.context.provider.java.plugin.JavaPlugin
import com.github.cyvotia.platform.utils.ProjectService
import com.github.cyvotia.platform.utils.PlatformProjectService
import com.github.cyvotia.platform.utils.findProject
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.produceIn
import kotlinx.coroutines.runBlocking

/**
 * Language specific context provider for Java files.
 */
object JavaContextProvider : ContextProvider {

    override val id: String = "java-lsp-context-provider"
    override val selector: ContextProviderSelector = ContextProviderSelector("java")

    private val log: GitHubLogger = GitHubLogger(this::class.java)
    /**
     * Guards listener registration so it happens at most once, even when init is called repeatedly
     * or concurrently.
     */
    private val isInitialized = AtomicBoolean(false)
    private val projectService: ProjectService<Project> = PlatformProjectService()
    private val contextService: ConcurrentHashMap<Project, JavaContextService> = ConcurrentHashMap()

    override fun init(scope: CoroutineScope) {
        // Returns before touching the flag, so a later call checks the plugin again instead of
        // being locked out.
        if (!JavaPlugin.isInstalled) {
            return
        }

        if (isInitialized.compareAndSet(false, true)) {
            initProjectListener(scope)
            log.info("java context provider registered")
        }
    }

    override fun contextForFile(file: VirtualFile): FileContextResult? {
        val project = file.findProject()
        if (project != null) {
            // Null when the project has no service, for example after it closed, or when the
            // service has no data for the file.
            val result = contextService[project]?.contextForFile(file)
            if (result != null) {
                return toFileContextResult(result)
            }
        }

        return null
    }

    private fun initProjectListener(scope: CoroutineScope) {
        // Projects that are already open are registered first, and the listeners then cover
        // projects opened or closed afterward.
        projectService.getAllProjects().forEach { initContextService(it, scope) }
        projectService.onProjectOpened { initContextService(it, scope) }
        projectService.onProjectClosed { contextService.remove(it) }
    }

    private fun initContextService(project: Project, scope: CoroutineScope): JavaContextService {
        // computeIfAbsent keeps a single service per project, even if a project is seen both at
        // startup and by the open callback.
        return contextService.computeIfAbsent(project) {
            JavaContextService(scope, project, JavaPlugin(project))
        }
    }

    private fun toFileContextResult(result: JavaContextResult): FileContextResult {
        return when (result) {
            is JavaContextResult.Success -> FileContextResult.Success(toContextItems(result.context))
            is JavaContextResult.Updating -> FileContextResult.Updating(toContextItemsChannel(result.updates))
        }
    }

    /**
     * Each optional field becomes a trait only when it is non-null. With only imports set, the
     * list holds one "Imports" trait plus one snippet per local type.
     */
    private fun toContextItems(context: JavaContext) = buildContextItems {
        context.javaVersion?.let { addTrait("Java Version", it) }
        context.imports?.let { addTrait("Imports", it) }
        context.dependencies?.let { addTrait("Dependencies", it) }

        context.localTypes.forEach {
            addCodeSnippet(it.uri, it.definition)
        }
    }

    /**
     * Consumes the source channel once and maps every JavaContext update to its item list, with an
     * unlimited buffer so sends never suspend.
     */
    private fun toContextItemsChannel(channel: Channel<JavaContext>): ReceiveChannel<List<ContextItem>> {
        return runBlocking {
            channel
                .consumeAsFlow()
                .map { toContextItems(it) }
                .buffer(Channel.UNLIMITED)
                .produceIn(this)
        }
    }
}
