package com.github.cyvotia.context.utils

import java.awt.Component
import java.awt.Container
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JTextField
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.SwingUtilities

/**
 * Shared keyboard navigation logic for search-list components.
 */
object KeyboardNavigator {

    /**
     * Creates a key adapter that wires keyboard navigation between a search text field and a JList.
     * - Typing printable ASCII characters outside the text field forwards them to the text field.
     * - Up/Down arrows navigate the list with wrap-around.
     * - Enter on the list with a selection consumes the event and invokes [onEnter].
     * - Backspace on the list returns focus to the text field.
     */
    fun createSearchListNavigationAdapter(
        list: JList<*>,
        textField: JTextField,
        onEnter: (JList<*>) -> Unit
    ): KeyAdapter = object : KeyAdapter() {
        override fun keyTyped(e: KeyEvent) {
            if (e.source == textField) return
            val c = e.keyChar
            // Only printable ASCII (space through '~') is forwarded. Control characters, DEL and
            // non-ASCII are left alone.
            if (c < ' ' || c.code >= 127) return
            textField.requestFocusInWindow()
            // The synthesized KEY_TYPED is posted after the focus request so the text field
            // handles it. The original event is consumed so the source component does not also act
            // on it.
            SwingUtilities.invokeLater {
                textField.dispatchEvent(KeyEvent(textField, KeyEvent.KEY_TYPED, e.`when`, e.modifiersEx, KeyEvent.VK_UNDEFINED, e.keyChar))
            }
            e.consume()
        }

        override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
                KeyEvent.VK_DOWN -> {
                    // An empty model is guarded here because the modulo below would divide by
                    // zero.
                    if (list.model.size == 0) { e.consume(); return }
                    if (e.source == textField) {
                        list.selectedIndex = 0
                        list.requestFocusInWindow()
                    } else if (e.source == list) {
                        // Wraps around. With size 4, index 3 goes to 0, and no selection (-1) also
                        // goes to 0.
                        list.selectedIndex = (list.selectedIndex + 1) % list.model.size
                    }
                    e.consume()
                }
                KeyEvent.VK_UP -> {
                    if (list.model.size == 0) { e.consume(); return }
                    if (e.source == list) {
                        // With size 4, index 0 goes to 3, while no selection (-1) gives (-1 - 1 +
                        // 4) % 4 = 2.
                        list.selectedIndex = (list.selectedIndex - 1 + list.model.size) % list.model.size
                    } else if (e.source == textField) {
                        list.selectedIndex = list.model.size - 1
                        list.requestFocusInWindow()
                    }
                    e.consume()
                }
                KeyEvent.VK_BACK_SPACE -> {
                    // Backspace in the text field is not consumed, so it still deletes text there.
                    if (e.source == list) {
                        textField.requestFocusInWindow()
                        e.consume()
                    }
                }
                KeyEvent.VK_ENTER -> {
                    // Enter with no selection is not consumed and passes through.
                    if (e.source == list && list.selectedIndex >= 0) {
                        onEnter(list)
                        e.consume()
                    }
                }
            }
        }
    }

    /**
     * Sets up a focus traversal policy on [panel] so Tab/Shift+Tab cycle through [components].
     */
    fun setupFocusTraversal(panel: JComponent, components: List<Component>) {
        // An empty list leaves the panel's existing policy untouched; first() and last() below
        // would throw on it.
        if (components.isEmpty()) return
        panel.isFocusCycleRoot = true
        panel.focusTraversalPolicy = object : LayoutFocusTraversalPolicy() {
            override fun getComponentAfter(container: Container?, component: Component?): Component {
                val idx = components.indexOf(component)
                // A component not in the list, or null, enters the cycle at the first element (or
                // the last when going backwards).
                return if (idx < 0) components.first() else components[(idx + 1) % components.size]
            }

            override fun getComponentBefore(container: Container?, component: Component?): Component {
                val idx = components.indexOf(component)
                return if (idx < 0) components.last() else components[(idx - 1 + components.size) % components.size]
            }

            override fun getFirstComponent(container: Container?): Component =
                components.firstOrNull() ?: super.getFirstComponent(container)

            override fun getLastComponent(container: Container?): Component =
                components.lastOrNull() ?: super.getLastComponent(container)
        }
    }
}
