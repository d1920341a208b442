package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import java.awt.Component

/**
 * Renderer for loading indicator content.
 *
 * Subscribes to loading state changes and updates the rendered panel accordingly.
 */
class LoadingIndicatorRenderer : MessageContentRenderer<MessageContent.LoadingIndicator> {
    override val contentType: Class<MessageContent.LoadingIndicator>
        get() = MessageContent.LoadingIndicator::class.java

    override fun render(content: MessageContent.LoadingIndicator): Component? {
        val panel = LoadingIndicatorPanel(content.state)

        content.addStateChangeListener { _, newState ->
            if (newState != null) {
                // Reads content.state instead of newState, and null notifications are ignored. The
                // panel's setter may still reject the transition.
                panel.loadingState = content.state
            }
        }

        return panel
    }
}
