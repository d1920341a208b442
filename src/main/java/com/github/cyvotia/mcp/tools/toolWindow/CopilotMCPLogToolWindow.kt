/*
 * Builds one project's MCP log tool window and connects its view to the shared log service. The
 * constructor makes the view, then on the UI thread adds this panel as content and registers the
 * view, which replays buffered entries into it. Project disposal unregisters and disposes the
 * view.
 */
package com.github.cyvotia.mcp.tools.toolWindow

import com.github.cyvotia.platform.utils.onDisposed
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentFactory
import java.util.concurrent.atomic.AtomicReference

class CopilotMCPLogToolWindow(
    private val toolWindow: ToolWindow
) : SimpleToolWindowPanel(true), DumbAware {
    private val log = Logger.getInstance(CopilotMCPLogToolWindow::class.java)
    /**
     * Lets the disposal handler reach the view; it stays null if creating the view throws.
     */
    private val logView = AtomicReference<CopilotMCPLogView?>()
    private val logService = CopilotMCPLogService.getInstance()

    init {
        initializeToolWindow()

        // Dispose log view when project is disposed
        toolWindow.project.onDisposed {
            logView.get()?.let { view ->
                logService.removeLogView(view)
                view.dispose()
            }
        }
    }

    private fun initializeToolWindow() {
        try {
            val view = CopilotMCPLogView()
            this.logView.set(view)
            // Clearing here also clears the shared buffer and every registered view, in all
            // projects.
            view.setClearCallback { logService.clearMessages() }

            // Until setLogView runs, new entries go to other projects' views or to the service
            // buffer. The try covers only scheduling this block, not running it.
            ApplicationManager.getApplication().invokeLater {
                if (!toolWindow.isDisposed) {
                    // This panel holds the view, so getInstance finds it as the content's component.
                    setContent(view.panel)
                    val content = ContentFactory.getInstance().createContent(this, "", false)
                    // The view is disposed along with its content.
                    content.setDisposer(view)
                    toolWindow.contentManager.addContent(content)
                    logService.setLogView(view)
                }
            }
        } catch (e: Exception) {
            log.error("Failed to initialize MCP Log Tool Window", e)
        }
    }

    companion object {
        fun getInstance(project: Project): CopilotMCPLogToolWindow? {
            // Null when the tool window is missing or has no content, or when its first content
            // isn't this panel.
            return ToolWindowManager.getInstance(project)
                .getToolWindow(CopilotMCPLogToolWindowFactory.ID)
                ?.contentManager?.getContent(0)
                ?.component as? CopilotMCPLogToolWindow
        }
    }
}
