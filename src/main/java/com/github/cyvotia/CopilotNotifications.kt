package com.github.cyvotia

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.util.text.StringUtil

/**
 * Creates the plugin's notifications, all in one notification group.
 */
object CopilotNotifications {
    /**
     * The notification group id; plugin.xml registers a group with this id.
     */
    const val GROUP_ID: String = "Copilot"

    /**
     * A notification that shows its whole content rather than a truncated first line. With
     * allowHtml false the content is escaped and shown as plain text.
     */
    @JvmStatic
    fun createFullContentNotification(
        title: String,
        content: String,
        type: NotificationType,
        allowHtml: Boolean,
    ): Notification {
        val text = if (allowHtml) content else StringUtil.escapeXmlEntities(content).replace("\n", "<br>")
        return Notification(GROUP_ID, title, text, type)
    }
}
