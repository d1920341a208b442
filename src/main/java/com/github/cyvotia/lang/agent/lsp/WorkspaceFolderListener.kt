package com.github.cyvotia.lang.agent.lsp

import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ModuleListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManagerListener
import com.intellij.openapi.startup.ProjectActivity

/**
 * A project listener that is responsible for notifying the LSP server about
 * workspace folder changes.
 */
class WorkspaceFolderListener : ProjectManagerListener, ModuleListener, ProjectActivity {

    /**
     * This is read on every event, not cached, so disabling LSP applies to later events.
     */
    private val isListenerEnabled: Boolean
        get() = !LSPManager.isDisabled()

    /**
     * The service is application-wide, so one debouncer batches module changes from every open
     * project. Throws instead of returning null.
     */
    private fun getDebouncedService(): DebouncedModuleNotificationService {
        val clazz = DebouncedModuleNotificationService::class.java
        return ApplicationManager.getApplication().getService(clazz)
            ?: throw RuntimeException(
                "Cannot find service ${clazz.name} (classloader=${clazz.classLoader}, " +
                    "client=${ClientId.getCurrentOrNull()})",
            )
    }
    
    /**
     * Notifies the LSP server that a project has been removed.
     */
    override fun projectClosed(project: Project) {
        val params = AgentWorkspaceFolders.projectRemovedNotification(project)
        notifyWhenListenerEnabled(params)
    }

    /**
     * Notifies the LSP server that a project is being removed.
     */
    override fun projectClosing(project: Project) {
        // Both projectClosing and projectClosed send the same removal, so the server can receive
        // it twice for one project.
        val params = AgentWorkspaceFolders.projectRemovedNotification(project)
        notifyWhenListenerEnabled(params)
    }
    
    /**
     * Notifies the LSP server that new modules have been added to the project.
     * Uses debouncing to batch the notifications.
     */
    override fun modulesAdded(project: Project, modules: List<Module>) {
        // Module changes go through the debouncer, while project open and close are sent at once.
        // Modules are queued one by one but share a batch when they arrive within 500 ms.
        whenListenerEnabled {
            for (module in modules) {
                getDebouncedService().addModule(module)
            }
        }
    }
    
    /**
     * Notifies the LSP server that a module has been removed from the project.
     * Uses debouncing to batch the notifications.
     */
    override fun moduleRemoved(project: Project, module: Module) {
        whenListenerEnabled {
            getDebouncedService().removeModule(module)
        }
    }

    /**
     * One-time activity that notifies the LSP server about the addition
     * of the given project and forwards the project settings.
     */
    override suspend fun execute(project: Project) {
        // The project's folders are announced before its configuration is sent.
        val addNotification = AgentWorkspaceFolders.projectAddedNotification(project)
        notifyWhenListenerEnabled(addNotification)

        whenListenerEnabled {
            val applicationSettings = CopilotApplicationSettings.settings()
            val projectSettings = EditorSettings.basedOn(applicationSettings, project)
            LSPManager.getInstance().notifyConfigurationChanged(projectSettings)
        }
    }

    /**
     * Flushes any pending module additions/removals immediately.
     * Useful when you need to ensure all pending changes are processed.
     */
    fun flush() {
        // Drains pending changes for all projects, not only this listener's project.
        getDebouncedService().flush()
    }
    
    private fun notify(params: DidChangeWorkspaceFolders) {
        LSPManager.getInstance().notify(params)
    }
    
    private fun notifyWhenListenerEnabled(params: DidChangeWorkspaceFolders) {
        whenListenerEnabled { notify(params) }
    }
    
    private fun whenListenerEnabled(block: () -> Unit) {
        if (isListenerEnabled) block()
    }
}
