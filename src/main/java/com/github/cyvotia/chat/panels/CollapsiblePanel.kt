/*
 * Builds a header row above a content area. The header holds a chevron and a trigger component,
 * and the content can be shown or hidden by clicking the header or by the Left, Right and Space
 * keys. Every mouse and key path checks isCollapsible before acting. Each visibility change also
 * switches the chevron card, so the icon follows the content state. The content area starts
 * hidden.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.FocusAdapter
import java.awt.event.FocusEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.KeyStroke

open class CollapsiblePanel(
    defaultTitle: String,
    isCollapsible: Boolean = true,
) : JPanel() {
    companion object {
        /**
         * Card names for the chevron. EXPAND shows the right arrow while content is hidden, and
         * COLLAPSE shows the down arrow while it is visible.
         */
        const val COLLAPSE = "collapse"
        const val EXPAND = "expand"

        const val HIDE_ACTION_KEY = "hide"
        const val SHOW_ACTION_KEY = "show"
        const val TOGGLE_ACTION_KEY = "toggle"
    }

    /**
     * Read at event time by the mouse and key actions, so makeCollapsible takes effect at once.
     * The header cursor is only chosen when updateComponents runs.
     */
    protected var isCollapsible = isCollapsible

    /**
     * The body runs after the property initializers and the init block, so contentPanel and the
     * header already exist when it adds content and rebuilds the header.
     */
    constructor(
        defaultComponent: JComponent,
        isCollapsible: Boolean = true
    ) : this("", isCollapsible) {
        addContent(defaultComponent)
        setTriggerComponent(defaultComponent)
    }

    protected var collapseTrigger: JComponent = JLabel(defaultTitle).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
        foreground = Style.Colors.SECONDARY_TEXT
    }

    private val collapseTriggerIcon: JPanel = JPanel(CardLayout()).apply {
        add(JLabel(CopilotIcons.ChevronRight), EXPAND)
        add(JLabel(CopilotIcons.ChevronDown), COLLAPSE)
        isOpaque = false
    }

    protected val contentPanel = JPanel(GridBagLayout()).apply {
        border = BorderFactory.createEmptyBorder()
        isOpaque = false
    }

    init {
        // Runs before the layout is set, which works because it touches only contentPanel and the
        // icon card, both already initialized above.
        hideContent()
        layout = BoxLayout(this, BoxLayout.Y_AXIS)

        isOpaque = false
        isFocusable = true

        updateComponents()
        initializeInputMap()
        initializeFocusListener()
    }

    private fun initializeInputMap() {
        actionMap.put(HIDE_ACTION_KEY, object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) {
                if (isCollapsible) hideContent()
            }
        })
        actionMap.put(SHOW_ACTION_KEY, object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) {
                if (isCollapsible) showContent()
            }
        })
        actionMap.put(TOGGLE_ACTION_KEY, object : AbstractAction() {
            override fun actionPerformed(e: java.awt.event.ActionEvent) {
                if (isCollapsible) toggleContent()
            }
        })

        // These bindings go into the default when-focused input map, so the keys act only while
        // this panel has focus, which isFocusable permits.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), HIDE_ACTION_KEY)
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), SHOW_ACTION_KEY)
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), TOGGLE_ACTION_KEY)
    }

    private fun initializeFocusListener() {
        addFocusListener(object : FocusAdapter() {
            override fun focusGained(e: FocusEvent) {
                // Each side of the empty border shrinks by one pixel to make room for the
                // one-pixel focus line, so the content does not shift. For example, insets 4,8,4,8
                // become an empty 3,7,3,7 plus the line.
                val insets = this@CollapsiblePanel.insets
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(
                        insets.top - 1,
                        insets.left - 1,
                        insets.bottom - 1,
                        insets.right - 1
                    ),
                    BorderFactory.createLineBorder(JBUI.CurrentTheme.Focus.focusColor(), 1)
                )
            }

            override fun focusLost(e: FocusEvent) {
                // The compound border's insets include the line, so an empty 3,7,3,7 plus 1
                // restores an empty 4,8,4,8.
                val insets = border.getBorderInsets(this@CollapsiblePanel)
                border = BorderFactory.createEmptyBorder(
                    insets.top,
                    insets.left,
                    insets.bottom,
                    insets.right
                )
            }
        })
    }

    private fun updateComponents() {
        // A new header is built on every call and gets its own mouse listener, so the old header
        // and its listener are discarded.
        val collapseTriggerPanel = JPanel(BorderLayout()).apply {
            isOpaque = false

            cursor = if (isCollapsible) {
                Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            } else {
                Cursor.getDefaultCursor()
            }

            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    if(isCollapsible)
                        toggleContent()
                }
            })
        }

        val centerPanel = JPanel(FlowLayout(FlowLayout.LEFT)).apply {
            isOpaque = false
            add(collapseTrigger)
        }

        // Without collapsing, the chevron is hidden, but its slot in the header is still added.
        collapseTriggerIcon.isVisible = isCollapsible
        collapseTriggerPanel.add(collapseTriggerIcon, BorderLayout.WEST)
        collapseTriggerPanel.add(centerPanel, BorderLayout.CENTER)

        // Clearing and re-adding both rows keeps the header above the content. contentPanel keeps
        // its children across rebuilds.
        removeAll()
        add(collapseTriggerPanel)
        add(contentPanel)
        revalidate()
        repaint()
    }

    fun addContent(component: java.awt.Component) {
        // With gridx 0 and relative gridy, each added component goes below the previous one in a
        // single column, and fill with weight stretches it to the full width.
        GridBagConstraints().let {
            it.gridx = 0
            it.gridy = GridBagConstraints.RELATIVE
            it.fill = GridBagConstraints.HORIZONTAL
            it.weightx = 1.0 // Allow the component to expand horizontally
            contentPanel.add(component, it)
        }
    }

    fun setTriggerComponent(component: JComponent) {
        // Swapping the trigger needs a full header rebuild because the old trigger sits inside the
        // previous header's center panel.
        collapseTrigger = component
        updateComponents()
    }

    fun makeCollapsible(state: Boolean) {
        isCollapsible = state
        // Neither the cursor nor the current content visibility changes here, so hidden content
        // stays hidden when collapsing is turned off.
        collapseTriggerIcon.isVisible = state
    }

    fun hideContent() {
        contentPanel.isVisible = false
        (collapseTriggerIcon.layout as CardLayout).show(collapseTriggerIcon, EXPAND)
    }

    fun showContent() {
        contentPanel.isVisible = true
        (collapseTriggerIcon.layout as CardLayout).show(collapseTriggerIcon, COLLAPSE)
    }

    /**
     * Flips visibility first, because toggleIcon reads the new visibility to pick the matching
     * card.
     */
    private fun toggleContent() {
        contentPanel.isVisible = !contentPanel.isVisible
        toggleIcon()
    }

    private fun toggleIcon() {
        (collapseTriggerIcon.layout as CardLayout).show(collapseTriggerIcon, if (contentPanel.isVisible) COLLAPSE else EXPAND)
    }
}
