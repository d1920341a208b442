/*
 * Defines a renderer tied to one content class. Its render may return null.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import java.awt.Component

@Suppress("UnstableApiUsage")
interface MessageContentRenderer<T: MessageContent> {
    fun render(content: T): Component?
    val contentType: Class<T>

    fun isApplicable(content: MessageContent): Boolean {
        // This is an exact class match, so subclasses of contentType don't count.
        return content.javaClass == contentType
    }
}
