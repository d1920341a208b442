/*
 * Turns steps content into a StepPanelComponent that starts with the current steps. Listeners
 * registered on the content then keep the panel current: each new step list replaces the panel's
 * steps, and the collapsed flag hides or shows the panel's body.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.StepPanelComponent

import java.awt.Component

/**
 * Renderer for steps content.
 */
class StepsRenderer : MessageContentRenderer<MessageContent.Steps> {
    override val contentType: Class<MessageContent.Steps> get() {
        return MessageContent.Steps::class.java
    }

    override fun render(content: MessageContent.Steps): Component {
        // toMutableList gives the panel its own list, so later changes reach it only through the
        // listener below.
        val panel = StepPanelComponent(content.steps.toMutableList())

        // Update steps when they change
        content.addStepsChangeListener { _, newSteps ->
            if (newSteps != null) {
                // A null update is ignored, and the panel keeps showing its last steps.
                panel.updateSteps(newSteps)
            }
        }
        
        // Hide or show content when the collapsed state changes
        content.addCollapsedChangeListener { _, isCollapsed ->
            if (isCollapsed != null) {
                if (isCollapsed) {
                    panel.hideContent()
                } else {
                    panel.showContent()
                }
            }
        }
        return panel
    }
}
