/*
 * Mouse listener that requests keyboard focus for the given component on each click. invokeLater
 * defers the request so it runs after the current event has been dispatched.
 */
package com.github.cyvotia.chat.session.listener

import com.intellij.openapi.application.ApplicationManager
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

class FocusMouseListener(private val component: JComponent) : MouseAdapter() {
    override fun mouseClicked(e: MouseEvent) {
        ApplicationManager.getApplication().invokeLater {
            component.requestFocusInWindow()
        }
    }
}
