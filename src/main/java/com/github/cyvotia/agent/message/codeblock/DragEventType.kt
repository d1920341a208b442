package com.github.cyvotia.agent.message.codeblock

/**
 * Represents the type of drag event for code block scrolling operations.
 */
enum class DragEventType {
    /**
     * The three phases of one drag gesture, carried in DragEvent.dragType.
     */
    PRE_DRAG, DRAGGING, DRAG_END
}
