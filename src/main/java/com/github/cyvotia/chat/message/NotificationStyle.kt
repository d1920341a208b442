/*
 * Defines two fixed notification looks, each pairing an icon with background and border colors
 * from Style. A companion lookup maps a type string to one of them.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import java.awt.Color
import javax.swing.Icon

sealed class NotificationStyle(
    val icon: Icon,
    val backgroundColor: Color,
    val borderColor: Color
) {
    object Warning : NotificationStyle(
        icon = CopilotIcons.Vulnerability,
        backgroundColor = Style.Colors.Notification.warningBackground,
        borderColor = Style.Colors.Notification.warningBorder
    )

    object Info : NotificationStyle(
        icon = AllIcons.General.Information,
        backgroundColor = Style.Colors.Notification.infoBackground,
        borderColor = Style.Colors.Notification.infoBorder
    )

    companion object {
        /**
         * Matching is exact and case-sensitive, so any string other than "warning", such as
         * "Warning" or "", yields Info.
         */
        fun fromString(type: String): NotificationStyle = when (type) {
            "warning" -> Warning
            "info" -> Info
            else -> Info
        }
    }
}
