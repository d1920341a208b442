/*
 * Auto-scrolls a chat scroll pane while a code block is dragged near or past its edges. Drag
 * events for the matching session controller set the scroll direction, the step and the dragged
 * component. A Swing timer created by start then calls actionPerformed about 120 times a second
 * and moves the viewport by that step. The instance registers itself as a drag listener on
 * construction, but nothing scrolls until start is called and a drag event has turned listening
 * on.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.message.codeblock.CodeBlockDragListener
import com.github.cyvotia.chat.message.codeblock.DragEvent
import com.github.cyvotia.chat.message.codeblock.DragEventType
import com.github.cyvotia.chat.session.SessionController
import com.intellij.ui.components.JBScrollPane
import java.awt.Component
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import javax.swing.Timer

/**
 * Class that listens for `CodeBlockDragListener` events and scrolls the `JBScrollPane` accordingly.
 */
class MessagePanelScrollWorker(
    private val sessionController: SessionController,
    private val scrollPane: JBScrollPane
) : CodeBlockDragListener, ActionListener {

    private var _isListening = false
    private var _scrollType = ScrollType.NONE
    private var _increment = 0
    private var _source: Component? = null
    /**
     * Each synchronized accessor guards its backing field, since drag events and timer ticks both
     * read and write this state.
     */
    private var isListening: Boolean
        get() = synchronized(this) { _isListening }
        set(value) = synchronized(this) { _isListening = value }
    private var scrollType: ScrollType
        get() = synchronized(this) { _scrollType }
        set(value) = synchronized(this) { _scrollType = value }
    private var increment: Int
        get() = synchronized(this) { _increment }
        set(value) = synchronized(this) { _increment = value }
    private var source: Component?
        get() = synchronized(this) { _source }
        set(value) = synchronized(this) { _source = value }

    init {
        CodeBlockDragListener.register(this)
    }

    fun start(): Timer {
        // 1000 / 120 is integer division, giving an 8 ms delay; the caller keeps the returned
        // timer and must stop it.
        val timer = Timer(1000 / 120, this)
        timer.start()
        return timer
    }

    override fun actionPerformed(e: ActionEvent?) {
        if (!isListening) return
        when (scrollType) {
            ScrollType.UP -> {
                val viewport = scrollPane.viewport
                val position = scrollPane.viewport.viewPosition
                if (source != null) {
                    val distanceFromTopOfSourceToTopOfViewport =
                        (scrollPane.viewport.locationOnScreen.y - source!!.locationOnScreen.y)
                    // Scrolls up only while the source's top is above the viewport's top, by at
                    // most that gap: a gap of 40 with increment 25 moves 25, and a gap of 10 moves
                    // 10.
                    if (distanceFromTopOfSourceToTopOfViewport > 0) {
                        position.y -= minOf(distanceFromTopOfSourceToTopOfViewport, increment)
                    }
                }
                viewport.viewPosition = position
            }

            ScrollType.DOWN -> {
                val viewport = scrollPane.viewport
                val position = scrollPane.viewport.viewPosition
                if (source != null) {
                    val viewportBottom =
                        scrollPane.viewport.locationOnScreen.y + scrollPane.viewport.height
                    val distanceFromBottomOfSourceToBottomOfViewport =
                        viewportBottom - (source!!.locationOnScreen.y + source!!.height)
                    if (distanceFromBottomOfSourceToBottomOfViewport < 0) {
                        // Here both values are negative, so maxOf picks the smaller step: a gap of
                        // -40 with increment -15 gives -15, and subtracting it moves the view down
                        // by 15.
                        position.y -= maxOf(distanceFromBottomOfSourceToBottomOfViewport, increment)
                    }
                }
                viewport.viewPosition = position
            }

            else -> {}
        }
    }

    override fun onDragEvent(event: DragEvent) {
        // Events from other sessions are ignored.
        if (event.sessionController != sessionController) return
        when (event.dragType) {
            DragEventType.PRE_DRAG, DragEventType.DRAGGING -> {
                isListening = true
                val mouseDistanceAboveViewport = (
                    scrollPane.viewport.locationOnScreen.y - event.mouseEvent.locationOnScreen.y
                )
                val mouseDistanceBelowViewport = (
                    scrollPane.viewport.locationOnScreen.y + scrollPane.viewport.height
                        - event.mouseEvent.locationOnScreen.y
                )
                source = event.source
                // Example: with the viewport top at 100, height 400 and the mouse at y 530, above
                // is -430 and below is -30, so the type is DOWN with increment -30; a mouse inside
                // the viewport gives NONE.
                scrollType = if (mouseDistanceAboveViewport > 0) ScrollType.UP else if (mouseDistanceBelowViewport < 0) ScrollType.DOWN else ScrollType.NONE
                increment = when (scrollType) {
                    ScrollType.UP -> mouseDistanceAboveViewport
                    ScrollType.DOWN -> mouseDistanceBelowViewport
                    else -> 0
                }
            }

            DragEventType.DRAG_END -> {
                isListening = false
                scrollType = ScrollType.NONE
                source = null
            }
        }
    }
}
