package com.github.cyvotia.mcp.tools.toolWindow

import com.github.cyvotia.mcp.agent.listener.RuntimeLogsNotification
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Application-level service, so one buffer is shared by every open project, and each project's
 * view shows every entry.
 */
@Service
class CopilotMCPLogService {
    private val logViews = CopyOnWriteArrayList<CopilotMCPLogView>()
    private val MAX_BUFFERED_MESSAGES: Int = 1000

    // Temporary storage for log entries when the view is not available
    private val tempMessages = CopyOnWriteArrayList<LogEntry>()

    /**
     * Adds a log view to display messages in.
     */
    fun setLogView(view: CopilotMCPLogView) = synchronized(tempMessages) {
        // Display all collected messages in the new view
        tempMessages.forEach { entry ->
            view.addFormattedMessage(entry.timestamp, entry.level, entry.server, entry.message)
        }
        // Buffered entries are replayed in arrival order before the view is stored. After that,
        // addRuntimeLog writes straight to the views and nothing more is buffered.
        tempMessages.clear()
        logViews += view
    }

    /**
     * Removes a log view whose project is closed.
     */
    fun removeLogView(view: CopilotMCPLogView) = synchronized(tempMessages) {
        logViews -= view
    }

    /**
     * Logs a runtime log notification.
     */
    fun addRuntimeLog(notification: RuntimeLogsNotification) {
        // A new SimpleDateFormat is made on every call because the class is not thread-safe.
        // notification.time is read as epoch milliseconds in the local zone.
        val formattedTime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(Date(notification.time))

        synchronized(tempMessages) {
            if (logViews.isEmpty()) {
                bufferLogEntry(formattedTime, notification.level, notification.server, notification.message)
                return
            }
        }
        logViews.forEach { it.addFormattedMessage(formattedTime, notification.level, notification.server, notification.message) }
    }

    /**
     * Adds a log entry to the temporary buffer.
     */
    private fun bufferLogEntry(timestamp: String, level: String, server: String, message: String) {
        tempMessages.add(LogEntry(timestamp, level, server, message))
        // The oldest entry is dropped once the size passes MAX_BUFFERED_MESSAGES, so at most the
        // newest 1000 are kept. For example, the 1001st add evicts the first entry.
        if (tempMessages.size > MAX_BUFFERED_MESSAGES) {
            tempMessages.removeAt(0)
        }
    }

    /**
     * Clears all logged messages.
     */
    fun clearMessages() {
        // Clear the temporary buffer
        tempMessages.clear()

        // Also clear the visible log views
        logViews.forEach { it.clearMessages() }
    }

    companion object {
        fun getInstance(): CopilotMCPLogService {
            return ApplicationManager.getApplication().getService(CopilotMCPLogService::class.java)
        }
    }
}
