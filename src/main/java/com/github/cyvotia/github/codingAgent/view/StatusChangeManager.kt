/*
 * Remembers the last seen Copilot work status for each PR number and flags the PRs whose status
 * changes, showing an IDE notification for them. refreshLastKnownStatus sets a fresh baseline and
 * clears all flags. detectAndNotifyStatusChange compares one request against that baseline, then
 * notifies, runs the callback and flags it. Flags stay in updatedPrs until markAsRead or removePr
 * drops them. Both collections are concurrent, so these calls may come from different threads.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.github.codingAgent.CopilotWorkingStatus
import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet

class StatusChangeManager(
    private val project: Project,
    private val log: Logger = GitHubLogger(StatusChangeManager::class.java),
) {
    private val lastKnownStatuses = ConcurrentHashMap<Int, CopilotWorkingStatus?>()

    // Tracks which PRs have been updated since last refresh
    private val updatedPrsSet = ConcurrentSkipListSet<Int>()

    /**
     * Returns the live set itself, so readers see later additions and removals.
     */
    val updatedPrs: Set<Int>
        get() = updatedPrsSet

    /**
     * Returns whether the number was flagged.
     */
    fun markAsRead(prNumber: Int) = updatedPrsSet.remove(prNumber)

    fun removePr(prNumber: Int) {
        lastKnownStatuses.remove(prNumber)
        updatedPrsSet.remove(prNumber)
    }

    /**
     * Replacing the baseline also drops every updated flag.
     */
    fun refreshLastKnownStatus(pullRequests: List<GitHubPullRequest>) {
        lastKnownStatuses.clear()
        updatedPrsSet.clear()
        pullRequests.forEach { pr ->
            lastKnownStatuses[pr.number] = pr.copilotWorkStatus
        }
    }

    /**
     * Example: baseline DONE for PR 7 and now IN_PROGRESS, so it notifies and flags 7. PR 9 absent
     * from the baseline and now ERROR also counts as changed. Baseline DONE and now null does not.
     */
    fun detectAndNotifyStatusChange(pr: GitHubPullRequest, onStatusChange: (() -> Unit)? = null) {
        val lastKnownStatus = lastKnownStatuses[pr.number]
        val currentStatus = pr.copilotWorkStatus

        // Check if status has changed
        val statusChanged = (lastKnownStatus != null && currentStatus != null && lastKnownStatus != currentStatus) ||
            (!lastKnownStatuses.containsKey(pr.number) && currentStatus != null)

        if (statusChanged) {
            // The non-null assertion holds because both changed conditions require currentStatus
            // to be non-null. The callback runs before the PR is added to updatedPrs.
            notifyStatusChange(pr, currentStatus!!)
            onStatusChange?.invoke()
            updatedPrsSet.add(pr.number)
        }

        // Update tracking
        lastKnownStatuses[pr.number] = currentStatus
    }

    fun getStatusDisplayName(status: CopilotWorkingStatus?): String = when (status) {
        CopilotWorkingStatus.IN_PROGRESS -> Constants.STATUS_IN_PROGRESS
        CopilotWorkingStatus.DONE -> Constants.STATUS_DONE
        CopilotWorkingStatus.ERROR -> Constants.STATUS_ERROR
        CopilotWorkingStatus.NOT_COPILOT_ISSUE -> Constants.STATUS_NOT_COPILOT_ISSUE
        null -> Constants.STATUS_UNKNOWN
    }

    fun notifyStatusChange(
        pr: GitHubPullRequest,
        newStatus: CopilotWorkingStatus
    ) {
        // NOT_COPILOT_ISSUE shows no notification, but detectAndNotifyStatusChange still runs the
        // callback and flags the PR.
        if (newStatus == CopilotWorkingStatus.NOT_COPILOT_ISSUE) {
            return
        }

        val statusText = getStatusDisplayName(newStatus)
        val message = CopilotBundle.get("codingAgent.notification.statusChange", pr.number, pr.title, statusText)

        // Notification failures are only logged, so the caller still goes on to the callback and
        // the flag.
        try {
            CopilotNotificationUtils.showInfo(project, message, timeoutMs = Constants.NOTIFICATION_TIMEOUT_MS)
        } catch (e: Exception) {
            log.warn("Failed to show status change notification: ${e.message}", e)
        }
    }

}
