/*
 * Turns a filter message into a notification component showing its message text, and contentType
 * tells callers which MessageContent subtype this renderer accepts.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.NotificationComponent
import java.awt.Component

/**
 * Filter renderer for filter messages
 */
class FilterRenderer : MessageContentRenderer<MessageContent.Filter> {
    override val contentType: Class<MessageContent.Filter>
        get() = MessageContent.Filter::class.java

    override fun render(content: MessageContent.Filter): Component {
        return NotificationComponent(content.message)
    }
}
