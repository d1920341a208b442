/*
 * Queues plugin update checks when a project opens, and then every 24 hours. The startup check
 * runs at most once per instance and only if no check is recorded in the last day. The timestamp
 * is written before the update setting is tested, so a disabled check still counts as done.
 * Repeated checks run on the application scheduler against whichever project is current.
 */
package com.github.cyvotia.update

import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotLocalApplicationSettings
import com.github.cyvotia.util.ApplicationUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.concurrency.AppExecutorUtil
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread

import java.time.ZonedDateTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class CopilotUpdateStartupActivity : ProjectActivity {
    /**
     * The compare-and-set flags make a repeated `execute` on the same instance queue and schedule
     * nothing more.
     */
    private val hasRun = AtomicBoolean(false)
    private val repeatScheduled = AtomicBoolean(false)

    @RequiresBackgroundThread
    override suspend fun execute(project: Project) {
        scheduleImmediateUpdateCheck(project)
        scheduleRepeatedUpdateCheck()
    }

    private fun scheduleImmediateUpdateCheck(project: Project) {
        if (!hasRun.compareAndSet(false, true)) return
        if (ApplicationManager.getApplication().isUnitTestMode) return // Don't check for updates during unit tests

        val now = ZonedDateTime.now()
        val lastUpdateCheck = CopilotLocalApplicationSettings.settings().lastUpdateCheck
        // With a last check at 10:00 yesterday and now at 09:00, `plusDays(1)` is after now, so
        // nothing is queued. At 10:00 or later, the check runs.
        if (lastUpdateCheck == null || !lastUpdateCheck.plusDays(1).isAfter(now)) {
            CopilotLocalApplicationSettings.settings().lastUpdateCheck = now
            queueUpdateCheck(project)
        }
    }

    private fun scheduleRepeatedUpdateCheck() {
        // Only the first execute on this instance schedules the repeated check.
        if (!repeatScheduled.compareAndSet(false, true)) return
        // The first run comes 24 hours after scheduling. It is skipped when no current project is
        // found.
        AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({
            val project = ApplicationUtil.findCurrentProject()
            if (project != null) queueUpdateCheck(project)
        }, 24, 24, TimeUnit.HOURS)
    }

    private fun queueUpdateCheck(project: Project) {
        if (!CopilotApplicationSettings.settings().checkForUpdate) {
            Logger.getInstance(CopilotUpdateStartupActivity::class.java).debug("Update check is disabled")
            return
        }

        CopilotPluginUpdater.CheckUpdatesTask(project).queue()
    }
}
