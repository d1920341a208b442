package com.github.cyvotia.agent.message.codeblock

/**
 * Interface for handling scrolling drag events.
 */
interface ScrollingDragListener {
    /**
     * Receives every phase of a drag, told apart by event.dragType.
     */
    fun onDragEvent(event: DragEvent)
}
