package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.session.SessionController

import java.awt.Component
import java.awt.event.MouseEvent

/**
 * Represents a drag event with relevant data.
 * @property dragType The type of drag event (PRE_DRAG, DRAGGING, DRAG_END).
 * @property source The component that initiated the drag.
 * @property mouseEvent The mouse event associated with the drag.
 * @property sessionController The session controller managing the session.
 */
data class DragEvent(
    val dragType: DragEventType,
    val source: Component,
    val mouseEvent: MouseEvent,
    val sessionController: SessionController? = null
)
