package com.github.cyvotia.update

import com.github.cyvotia.CopilotNotifications
import com.github.cyvotia.CopilotPlugin
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationType
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.updateSettings.impl.PluginDownloader

/**
 * Checks the plugin repositories (including the update channel's) for a newer version of this
 * plug-in and offers it in a notification.
 */
object CopilotPluginUpdater {
    private val LOG = Logger.getInstance(CopilotPluginUpdater::class.java)

    /**
     * Finds this plug-in's update among all available plugin updates; the newer platform API is
     * tried first, then the 2021.1 one.
     */
    fun findCopilotUpdate(indicator: ProgressIndicator): PluginDownloader? {
        val updates = UpdaterCheckerFrom2021_2.findAvailableUpdates(indicator)
            .ifEmpty { UpdaterChecker2021_1.findAvailableUpdates(indicator) }
        return updates.firstOrNull { it.id.idString == CopilotPlugin.PLUGIN_ID }
    }

    class CheckUpdatesTask(private val project: Project) :
        Task.Backgroundable(project, "Checking for Cyvotia updates", true) {

        override fun run(indicator: ProgressIndicator) {
            val update = try {
                findCopilotUpdate(indicator)
            } catch (e: Exception) {
                LOG.warn("Copilot update check failed", e)
                null
            } ?: return

            val notification = CopilotNotifications.createFullContentNotification(
                "Cyvotia update available",
                "Version ${update.pluginVersion} of Cyvotia is available.",
                NotificationType.INFORMATION,
                false
            )
            notification.addAction(NotificationAction.createSimpleExpiring("Update in Plugins settings") {
                ShowSettingsUtil.getInstance().showSettingsDialog(project, "Plugins")
            })
            notification.notify(project)
        }
    }
}
