package com.github.cyvotia.chat.message.codeblock

/**
 * Defines the types of drag events
 */
enum class DragEventType {
    /**
     * One drag moves through these in order: PRE_DRAG, DRAGGING, then DRAG_END.
     */
    PRE_DRAG, DRAGGING, DRAG_END
}
