/*
 * Shows a bordered card asking the user to approve a pending tool call: a bold title, the request
 * message as markdown, the input as pretty-printed JSON or an italic placeholder, and a row of
 * buttons. Each button passes its choice to handleConfirmation, which sends it to the
 * ToolConfirmationManager on the project's coroutine scope and calls onSubmit with this panel; the
 * button then hides the card. The button labels depend on the request name, and a session-wide
 * allow is offered only when an MCP server name can be extracted from the request.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.codeblock.CodeBlock
import com.github.cyvotia.agent.message.markdown.MarkdownPane
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.google.gson.GsonBuilder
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
 * onSubmit defaults to a no-op and is called without waiting for the launched manager call to
 * finish.
 */
class ToolConfirmationPanel(
    private val project: Project,
    private val request: ToolConfirmationRequest,
    private val onSubmit: (JComponent) -> Unit = {}
) : JPanel(GridBagLayout()) {

    // ACCEPT_FOR_SESSION is only sent by the session button, which exists only when an MCP server
    // name was found.
    enum class ConfirmationAction {
        ACCEPT,
        ACCEPT_FOR_SESSION,
        DISMISS
    }

    private val titleLabel = JLabel(request.title).apply {
        font = font.deriveFont(Font.BOLD)
    }

    private val messagePanel = MarkdownPane(project, request.message, emptyList())

    private val inputPanel = JPanel(BorderLayout()).apply {
        if (request.input == null) {
            add(JLabel("No input provided").apply {
                font = font.deriveFont(Font.ITALIC)
                foreground = Style.Colors.SECONDARY_TEXT
            }, BorderLayout.CENTER)
        } else {
            // Pretty printing spreads the input over indented lines for the code block, and a null
            // input never reaches Gson.
            val gson = GsonBuilder().setPrettyPrinting().create()
            val json = gson.toJson(request.input)
            add(CodeBlock(project, json, "json"), BorderLayout.CENTER)
        }
    }

    // The row's buttons are fixed at construction from the request and never change afterwards.
    val buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(0, -8, 0, 0)  // Offset the layout's leading horizontal gap

        // Only this exact internal name switches the labels to Continue/Cancel, and every other
        // request gets Allow/Skip; the actions sent are the same in both cases.
        val isContinueConfirmation = request.name == "internal.tool_calling_loop_continue_confirmation"
        val allowButtonText = if (isContinueConfirmation) "Continue" else "Allow"
        val skipButtonText = if (isContinueConfirmation) "Cancel" else "Skip"

        // Check if this is an MCP tool confirmation
        val mcpServerName = ToolConfirmationManager.extractMcpServerName(request)

        // Optional "Allow in this Session" button (only for MCP tools)
        if (mcpServerName != null) {
            val sessionButton = JButton("Allow in this Session").apply {
                // When the session button exists it takes the default, highlighted style, so the
                // Allow button below stays plain.
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
                addActionListener {
                    handleConfirmation(ConfirmationAction.ACCEPT_FOR_SESSION)
                    // Hiding the whole card means no second choice can be clicked from it
                    // afterwards.
                    this@ToolConfirmationPanel.isVisible = false
                }
            }
            add(sessionButton)
        }

        val allowButton = JButton(allowButtonText).apply {
            // Only apply default style if session button is not present
            if (mcpServerName == null) {
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            }
            addActionListener {
                handleConfirmation(ConfirmationAction.ACCEPT)
                this@ToolConfirmationPanel.isVisible = false
            }
        }
        add(allowButton)

        val skipButton = JButton(skipButtonText).apply {
            addActionListener {
                handleConfirmation(ConfirmationAction.DISMISS)
                this@ToolConfirmationPanel.isVisible = false
            }
        }
        add(skipButton)
    }

    private fun handleConfirmation(action: ConfirmationAction) {
        // If the project has no coroutine scope, ?. skips the launch and no decision reaches the
        // manager, yet onSubmit below still runs.
        CopilotPluginService.getCoroutineScope(project)?.launch {
            when (action) {
                ConfirmationAction.ACCEPT -> {
                    ToolConfirmationManager.getInstance().accept(request.identifier, project)
                }
                ConfirmationAction.ACCEPT_FOR_SESSION -> {
                    // Extract MCP server name and use acceptForSession
                    val mcpServerName = ToolConfirmationManager.extractMcpServerName(request)
                    if (mcpServerName != null) {
                        ToolConfirmationManager.getInstance().acceptForSession(request.identifier, project, mcpServerName)
                    } else {
                        // Fallback to regular accept if we can't determine server name
                        ToolConfirmationManager.getInstance().accept(request.identifier, project)
                    }
                }
                ConfirmationAction.DISMISS -> {
                    ToolConfirmationManager.getInstance().dismiss(request.identifier, project)
                }
            }
        }
        // Runs on the clicking thread right after the launch returns and before the button's
        // listener hides the panel.
        onSubmit(this)
    }

    init {
        isOpaque = false
        // The empty border sits outside the rounded line, leaving a 12px margin around the visible
        // card.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12), // Outer margin
            RoundLineBorder(Style.Colors.CodeBlock.border, 1, true, 4)
        )

        // Every row reuses one constraints object with only gridy and insets changed, which works
        // because GridBagLayout keeps its own copy of the constraints for each added component.
        val constraints = GridBagConstraints().apply {
            gridx = 0
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            // Every row gets the same weights, so spare space is split equally among the four
            // rows.
            weighty = 1.0
        }

        constraints.gridy = 0
        // Rows 0 to 2 have no bottom inset, so title, message and input stack tightly, and the
        // button row then switches to 8px on every side.
        constraints.insets = JBUI.insets(8, 8, 0, 8)
        add(titleLabel, constraints)

        constraints.gridy = 1
        add(messagePanel, constraints)
        constraints.gridy = 2
        add(inputPanel, constraints)

        constraints.gridy = 3
        constraints.insets = JBUI.insets(8)
        add(buttonPanel, constraints)
    }
}
