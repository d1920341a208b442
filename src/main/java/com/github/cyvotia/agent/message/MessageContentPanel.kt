/*
 * Transparent panel that stacks its children vertically.
 */
package com.github.cyvotia.agent.message

import javax.swing.JPanel

import org.jdesktop.swingx.VerticalLayout

class MessageContentPanel: JPanel(VerticalLayout()) {
    init {
        isOpaque = false
    }
}
