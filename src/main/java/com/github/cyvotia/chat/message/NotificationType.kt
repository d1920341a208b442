/*
 * Two severities that pick the icon and text color in NotificationComponent.
 */
package com.github.cyvotia.chat.message

enum class NotificationType {
    INFO,
    ERROR
}
