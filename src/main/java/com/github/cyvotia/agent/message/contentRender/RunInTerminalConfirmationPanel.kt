/*
 * Shows a card asking the user whether an agent tool invocation may run a terminal command, with a
 * title, the command in a code block, an HTML explanation and Allow/Skip buttons. The parts are
 * stacked in a single GridBagLayout column inside a padded, rounded border. Either button calls
 * handleConfirmation, which accepts or dismisses the invocation on the project's coroutine scope
 * and then passes the panel to onSubmit. The button listener then hides the panel.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.codeblock.CodeBlock
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolInvocationIdentifier
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.project.Project
import com.intellij.ui.ClientProperty
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.launch

/**
 * Confirmation panel for running commands in terminal
 *
 * @property project The current IntelliJ IDEA project instance
 * @property requestIdentifier Unique identifier for the tool invocation request
 * @property command The terminal command to be confirmed for execution
 * @property explanation Explanation of the command shown to the user
 * @property isBackground Flag indicating whether the command will run in background mode
 * @property onSubmit Callback invoked after user confirmation with the panel component
 */
class RunInTerminalConfirmationPanel(
    private val project: Project,
    private val requestIdentifier: ToolInvocationIdentifier,
    val command: String,
    val explanation: String,
    val isBackground: Boolean,
    private val onSubmit: (JComponent) -> Unit = {},
) : JPanel(GridBagLayout()) {

    // Background runs get a "(Background)" suffix so the user can tell the two modes apart.
    val title = if (isBackground) {
        "Run Command in Terminal(Background)"
    } else {
        "Run Command in Terminal"
    }

    private val titleLabel = JLabel(title).apply {
        font = font.deriveFont(Font.BOLD)
    }

    // The transparent BorderLayout wrapper makes the CodeBlock stretch across the full width of
    // its grid cell.
    private val commandCodeBlock = JPanel(BorderLayout()).apply {
        isOpaque = false
        add(
            CodeBlock(project, command), BorderLayout.CENTER
        )
    }

    // The lambda supplies the content, so the component reads the explanation text itself.
    private val explanationLabel = JPanel(BorderLayout()).apply {
        add(
            HtmlContentComponent(
                { explanation },
                border = BorderFactory.createEmptyBorder()
            ), BorderLayout.CENTER
        )
    }

    // FlowLayout puts an 8px gap before the first button as well as between buttons. The -8 left
    // border cancels that leading gap, so Allow lines up with the rows above.
    val buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(0, -8, 0, 0)
        val allowButton = JButton("Allow").apply {
            // This client property gives Allow the theme's default-button look, marking it as the
            // primary choice.
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            addActionListener {
                handleConfirmation(true)
                // handleConfirmation returns once the coroutine is launched, so the panel hides at
                // once, before accept finishes.
                this@RunInTerminalConfirmationPanel.isVisible = false
            }
        }
        this.add(allowButton)

        val skipButton = JButton("Skip").apply {
            addActionListener {
                handleConfirmation(false)
                this@RunInTerminalConfirmationPanel.isVisible = false
            }
        }
        this.add(skipButton)
    }

    init {
        isOpaque = false
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12),
            RoundLineBorder(
                color = Style.Colors.CodeBlock.border,
                thickness = 1,
                roundedCorners = true,
                arc = 4
            )
        )
        // One constraints object is reused for every row. GridBagLayout stores a copy on each add,
        // so later changes do not affect rows already added.
        val constraints = GridBagConstraints().apply {
            gridx = 0
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            weighty = 1.0
        }
        // Add top label
        constraints.apply {
            gridy = 0
            // These insets carry over to rows 1 and 2 because the object is reused. Row 3 replaces
            // them with 8 on every side.
            insets = JBUI.insets(8, 8, 0, 8)
        }
        add(titleLabel, constraints)
        // Add command code block
        constraints.apply {
            gridy = 1
        }
        add(commandCodeBlock, constraints)
        // Add explanation
        constraints.apply {
            gridy = 2
        }
        add(explanationLabel, constraints)
        constraints.apply {
            gridy = 3
            insets = JBUI.insets(8)
        }
        add(
            buttonPanel, constraints
        )
    }

    private fun handleConfirmation(accepted: Boolean) {
        // When the scope lookup returns null, nothing is launched, so neither accept nor dismiss
        // runs. onSubmit is still called.
        CopilotPluginService.getCoroutineScope(project)?.launch {
            if (accepted) {
                ToolConfirmationManager.Companion.getInstance().accept(
                    requestIdentifier, project
                )
            } else {
                ToolConfirmationManager.Companion.getInstance().dismiss(
                    requestIdentifier, project
                )
            }
        }
        // Runs right after the launch, not after accept or dismiss has completed. It receives this
        // panel.
        onSubmit(this)
    }
}
