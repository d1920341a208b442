/*
 * Holds the jobs tool window's timing limits, tooltip sizes and localized strings. Each message
 * value is read from CopilotBundle once, when the object is first used, and is not read again
 * after that.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.CopilotBundle

/**
 * Constants used throughout the GitHub Coding Agent Jobs Tool Window
 */
object Constants {

    // Timing constants
    const val POLLING_INTERVAL_MS = 60_000L // 60 seconds
    /**
     * This value is an Int in milliseconds (10 seconds), while the polling interval is a Long.
     */
    const val NOTIFICATION_TIMEOUT_MS = 10_000
    const val MAX_POLLING_CONSECUTIVE_FAILURES = 3

    // Message templates
    val LOADING_FILES_MESSAGE = CopilotBundle.get("codingAgent.loadingFiles")
    val LOADING_JOBS_MESSAGE = CopilotBundle.get("codingAgent.loadingJobs")
    val NO_FILES_MESSAGE = CopilotBundle.get("codingAgent.noFiles")
    val FAILED_TO_LOAD_PREFIX = CopilotBundle.get("codingAgent.failedToLoadPrefix")
    val NO_JOBS_MESSAGE = CopilotBundle.get("codingAgent.noJobs")
    val DRAFT_PREFIX = CopilotBundle.get("codingAgent.draftPrefix")

    // Tooltip constants
    const val TOOLTIP_MAX_LENGTH = 100
    /**
     * Tooltip width is in pixels; TOOLTIP_MAX_LENGTH counts characters, and TOOLTIP_ELLIPSIS marks
     * text that was cut.
     */
    const val TOOLTIP_WIDTH = 300
    const val TOOLTIP_ELLIPSIS = "..."

    // Context menu items
    val MENU_OPEN_IN_BROWSER = CopilotBundle.get("codingAgent.menu.openInBrowser")
    val MENU_CANCEL_JOB = CopilotBundle.get("codingAgent.menu.cancelJob")

    // Status display names
    val STATUS_IN_PROGRESS = CopilotBundle.get("codingAgent.status.inProgress")
    val STATUS_DONE = CopilotBundle.get("codingAgent.status.done")
    val STATUS_ERROR = CopilotBundle.get("codingAgent.status.error")
    val STATUS_NOT_COPILOT_ISSUE = CopilotBundle.get("codingAgent.status.notCopilotIssue")
    val STATUS_UNKNOWN = CopilotBundle.get("codingAgent.status.unknown")

    // Tree node constants
    const val TREE_DUMMY_CHILD = " "

}
