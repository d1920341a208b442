package com.github.cyvotia.util

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotNotifications
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import javax.swing.Timer

/**
 * 通知显示工具类，用于简化通知的创建和显示
 */
object CopilotNotificationUtils {

    /**
     * Used when callers don't pass a timeout.
     */
    private const val DEFAULT_TIMEOUT_MS = 3000

    /**
     * 显示固定内容的通知，并自动关闭
     *
     * @param project 当前项目
     * @param title 通知标题
     * @param content 通知内容
     * @param type 通知类型
     * @param timeoutMs 通知显示时间(毫秒)，默认3秒
     */
    fun showNotification(
        project: Project,
        title: String = CopilotBundle.get("copilot.notification.title"),
        content: String,
        type: NotificationType = NotificationType.INFORMATION,
        timeoutMs: Int = DEFAULT_TIMEOUT_MS
    ) {
        
        val notification = CopilotNotifications.createFullContentNotification(title, content, type, true)
        
        
        // The notification is shown before the timer starts, so the timeout counts from display.
        notification.notify(project)
        
        
        // This is a Swing timer, so expire() runs on the event dispatch thread.
        Timer(timeoutMs) {
            
            // Expiring closes the notification whether or not the user has already dismissed it.
            notification.expire()
        }.apply {
            
            // Fires exactly once. Without this the timer would keep expiring every timeoutMs.
            isRepeats = false
            start()
        }
    }

    /**
     * 显示信息通知，自动关闭
     *
     * @param project 当前项目
     * @param content 通知内容
     * @param title 通知标题，默认取自资源包
     * @param timeoutMs 通知显示时间(毫秒)，默认3秒
     */
    fun showInfo(
        project: Project,
        content: String,
        title: String = CopilotBundle.get("copilot.notification.title"),
        timeoutMs: Int = DEFAULT_TIMEOUT_MS
    ) {
        // Same as showNotification, with the type fixed to INFORMATION and content before title.
        showNotification(
            project = project,
            title = title,
            content = content,
            type = NotificationType.INFORMATION,
            timeoutMs = timeoutMs
        )
    }

    /**
     * 显示错误通知，自动关闭
     *
     * @param project 当前项目
     * @param content 通知内容
     * @param title 通知标题，默认取自资源包
     * @param timeoutMs 通知显示时间(毫秒)，默认3秒
     */
    fun showError(
        project: Project,
        content: String,
        title: String = CopilotBundle.get("copilot.notification.title"),
        timeoutMs: Int = DEFAULT_TIMEOUT_MS
    ) {
        // Same as showNotification, with the type fixed to ERROR.
        showNotification(
            project = project,
            title = title,
            content = content,
            type = NotificationType.ERROR,
            timeoutMs = timeoutMs
        )
    }

    /**
     * 显示警告通知，自动关闭
     *
     * @param project 当前项目
     * @param content 通知内容
     * @param title 通知标题，默认取自资源包
     * @param timeoutMs 通知显示时间(毫秒)，默认3秒
     */
    fun showWarning(
        project: Project,
        content: String,
        title: String = CopilotBundle.get("copilot.notification.title"),
        timeoutMs: Int = DEFAULT_TIMEOUT_MS
    ) {
        // Same as showNotification, with the type fixed to WARNING.
        showNotification(
            project = project,
            title = title,
            content = content,
            type = NotificationType.WARNING,
            timeoutMs = timeoutMs
        )
    }
}
