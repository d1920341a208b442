package com.github.cyvotia.common

import javax.swing.JPanel

/**
 * A keyboard and mouse accessible link component.
 * Allows users to navigate to a link using Tab key, Enter, Space, or mouse click.
 */
class KeyboardAccessibleLink(labelText: String, var action: () -> Unit) : JPanel() {
    init {
        layout = java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0)

        // The action is read at call time, so reassigning this link's action takes effect.
        val accessibleLabel = KeyboardAccessibleLabel(labelText) {
            this.action()
        }

        add(accessibleLabel)
    }
}
