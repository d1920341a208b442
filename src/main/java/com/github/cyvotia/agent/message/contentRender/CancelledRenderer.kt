/*
 * Renders a cancelled message as an informational notification with localized text. Its border is
 * chosen once, the first time the component gets a parent. If it is the first of the parent's
 * children, it gets the border meant for an otherwise empty message. Otherwise it gets the border
 * for sitting below earlier content.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.github.cyvotia.style.Style

import java.awt.Component
import java.awt.event.HierarchyEvent
import java.awt.event.HierarchyListener

class CancelledRenderer : MessageContentRenderer<MessageContent.Cancelled> {
    override val contentType: Class<MessageContent.Cancelled> get() = MessageContent.Cancelled::class.java

    override fun render(content: MessageContent.Cancelled): Component {
        val cancelledText = CopilotBundle.get("copilot.chat.message.cancelled.text")
        return NotificationComponent(cancelledText, NotificationType.INFO).apply {
            addHierarchyListener(
                object : HierarchyListener {
                    override fun hierarchyChanged(e: HierarchyEvent) {
                        // Only parent changes matter and other hierarchy events are skipped. The
                        // listener removes itself after the first placement, so later moves keep
                        // the border chosen here.
                        if ((e.changeFlags and HierarchyEvent.PARENT_CHANGED.toLong()) != 0L) {
                            val parent = this@apply.parent ?: return
                            val components = parent.components
                            val index = components.indexOf(this@apply)
                            border =
                                if (index == 0) {
                                    Style.Borders.notificationBelowEmptyMessageBorder
                                } else {
                                    Style.Borders.notificationBelowContentBorder
                                }
                            removeHierarchyListener(this)
                        }
                    }
                },
            )
        }
    }
}
