/*
 * Shows either a plain "Loading..." panel or the edit session view in one panel through a
 * CardLayout, starting on the edit session card. Callers switch views with setLoading and
 * setEditSession, and setEditSession also moves keyboard focus to the session's input panel.
 */
package com.github.cyvotia.agent.edit.session.component

import com.intellij.ui.components.JBScrollPane
import java.awt.CardLayout
import javax.swing.JLabel
import javax.swing.JPanel

class EditSessionTransitionalComponent(val editSessionComponent: EditSessionComponent) : JPanel() {
    private val cardLayout = CardLayout()
    private var currentCard: String = "EDIT_SESSION"

    private val loadingPanel = JPanel().apply {
        add(JLabel("Loading..."))
    }

    private var editSessionScrollablePanel = JBScrollPane(editSessionComponent).apply {
        isOpaque = false
        viewport.isOpaque = false
        // Vertical scrolling is turned off, so only horizontal overflow can scroll.
        verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_NEVER
    }

    init {
        layout = cardLayout
        add(loadingPanel, "LOADING")
        add(editSessionScrollablePanel, "EDIT_SESSION")

        showCard(currentCard)
    }

    private fun showCard(card: String) {
        cardLayout.show(this, card)
        currentCard = card
    }

    fun setLoading() {
        showCard("LOADING")
    }

    fun setEditSession() {
        showCard("EDIT_SESSION")
        editSessionComponent.inputPanel.requestFocusInWindow()
    }
}
