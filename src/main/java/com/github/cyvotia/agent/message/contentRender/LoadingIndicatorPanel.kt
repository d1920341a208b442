/*
 * Shows an animated icon and a fixed label in a padded, left-aligned panel whose visibility
 * follows its state, ignoring new states the current one refuses to transition to.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.style.Style
import com.intellij.ui.AnimatedIcon
import com.intellij.util.ui.JBUI
import java.awt.FlowLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * State-driven loading indicator panel.
 *
 * Shows the loading icon and text only while its state is visible.
 */
class LoadingIndicatorPanel(initialState: LoadingIndicatorState) : JPanel() {
    private val loadingIcon = JLabel(AnimatedIcon.Default())
    private val loadingText = JLabel("Working...")

    var loadingState: LoadingIndicatorState = initialState
        set(value) {
            // A refused transition keeps the old state and skips refresh, so visibility stays
            // unchanged.
            if (field.canTransitionTo(value)) {
                field = value
                refresh()
            }
        }

    init {
        layout = FlowLayout(FlowLayout.LEFT)
        border = JBUI.Borders.empty(5, 10)
        loadingText.foreground = Style.Colors.SECONDARY_TEXT

        add(loadingIcon)
        add(loadingText)

        // Applies the initial state's visibility, since the setter does not run for the
        // constructor value.
        refresh()
    }

    private fun refresh() {
        isVisible = loadingState.isVisible
    }
}
