package com.github.cyvotia.agent.message.codeblock

import java.awt.Component
import java.awt.event.MouseEvent

/**
 * Represents a drag event for code block scrolling operations.
 */
data class DragEvent(val dragType: DragEventType, val source: Component, val mouseEvent: MouseEvent)
