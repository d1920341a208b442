package com.github.cyvotia.chat.message.codeblock

/**
 * Interface for drag event listeners that handle draggable components.
 * Implementations should handle the lifecycle of a drag operation (pre-drag, during drag, and drag-end).
 */
interface ScrollingDragListener {
    /**
     * Called once per drag stage. The event's sessionController may be null.
     */
    fun onDragEvent(event: DragEvent)
}
