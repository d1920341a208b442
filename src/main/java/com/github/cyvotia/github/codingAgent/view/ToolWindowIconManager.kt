package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import javax.swing.SwingUtilities

/**
 * Manages the tool window icon state and notifications in the Coding Agent panel.
 * This class is responsible for:
 * - Showing/hiding notification badges on the tool window icon
 * - Installing tool window activation listeners
 */
class ToolWindowIconManager(
    private val project: Project,
    private val toolWindow: ToolWindow,
    private val log: Logger = GitHubLogger(ToolWindowIconManager::class.java),
) : Disposable {

    /**
     * Volatile so writes from background threads are seen. The check and set are not one atomic
     * step, so racing callers may both apply the same icon.
     */
    @Volatile
    private var showBadge: Boolean = false

    /**
     * Shows a badge on the Tool Window icon
     */
    fun showNotificationBadge() {
        // Already showing, so the icon is not set again.
        if (showBadge) {
            return
        }
        showBadge = true
        applyToolWindowIcon(true)
    }

    /**
     * Hides the badge on the Tool Window icon
     */
    fun hideNotificationBadge() {
        if (!showBadge) {
            return
        }
        showBadge = false
        applyToolWindowIcon(false)
    }

    private fun applyToolWindowIcon(indicator: Boolean) {
        val icon = if (indicator) CopilotIcons.CodingAgentWithIndicator else CopilotIcons.CodingAgent
        val runnable = Runnable {
            try {
                toolWindow.setIcon(icon)
            } catch (ex: Exception) {
                log.warn("Failed to set tool window icon", ex)
            }
        }
        // Swing work must run on the event dispatch thread. Run inline when already there so the
        // icon changes at once, else queue it.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run()
        } else {
            SwingUtilities.invokeLater(runnable)
        }
    }

    /**
     * Installs a listener to detect when the tool window is shown and hides the badge.
     */
    fun installToolWindowActivationListener(disposable: Disposable) {
        // The subscription lasts until the given disposable is disposed, not this manager.
        val connection = project.messageBus.connect(disposable)
        connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
            override fun toolWindowShown(toolWindow: ToolWindow) {
                // The parameter shadows the field, so this checks the id of whichever window was
                // shown. Only this id hides the badge.
                if (toolWindow.id == "GitHub Coding Agent Jobs") {
                    hideNotificationBadge()
                }
            }
        })
    }

    override fun dispose() {

    }
}
