/*
 * Forwards mouse press, drag and release on one component to CodeBlockDragListener as PRE_DRAG,
 * DRAGGING and DRAG_END events. Each event carries the source component, the raw mouse event and
 * the optional session controller. Nothing is sent while the component is not showing on screen. A
 * gesture therefore arrives as one press, any number of drag events, then one release.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.message.codeblock.CodeBlockDragListener
import com.github.cyvotia.chat.message.codeblock.DragEvent
import com.github.cyvotia.chat.message.codeblock.DragEventType
import com.github.cyvotia.chat.session.SessionController
import java.awt.Component
import java.awt.event.MouseEvent
import javax.swing.event.MouseInputAdapter

open class ScrollPaneDragScroller(
    private val component: Component,
    private val sessionController: SessionController?
) : MouseInputAdapter() {

    /**
     * The event is asserted non-null only after the isShowing check, so a null event throws only
     * when the component is showing.
     */
    override fun mousePressed(e: MouseEvent?) {
        if (component.isShowing) {
            CodeBlockDragListener.onDragEvent(
                DragEvent(
                    dragType = DragEventType.PRE_DRAG,
                    source = component,
                    mouseEvent = e!!,
                    sessionController = sessionController
                )
            )
        }
    }

    override fun mouseReleased(e: MouseEvent?) {
        if (component.isShowing) {
            CodeBlockDragListener.onDragEvent(
                DragEvent(
                    dragType = DragEventType.DRAG_END,
                    source = component,
                    mouseEvent = e!!,
                    sessionController = sessionController
                )
            )
        }

        // Release is the only handler that also calls the superclass, and it does so after
        // DRAG_END is dispatched.
        super.mouseReleased(e)
    }

    override fun mouseDragged(e: MouseEvent?) {
        if (component.isShowing) {
            CodeBlockDragListener.onDragEvent(
                DragEvent(
                    dragType = DragEventType.DRAGGING,
                    source = component,
                    mouseEvent = e!!,
                    sessionController = sessionController
                )
            )
        }
    }
}
