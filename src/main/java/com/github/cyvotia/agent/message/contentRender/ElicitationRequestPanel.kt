package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.elicitation.ElicitationErrorPanel
import com.github.cyvotia.agent.message.elicitation.InlineElicitationInputPanel
import com.github.cyvotia.agent.message.elicitation.ReadonlyElicitationSubmitPanel
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.platform.utils.observability.GitHubLogger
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
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.launch

/**
 * Panel for displaying elicitation requests that require user interaction.
 * Provides "Respond" and "Cancel" buttons to respond to MCP server requests.
 * When "Respond" is clicked, shows the InlineElicitationInputPanel for user to enter the required information.
 */
class ElicitationRequestPanel(
    private val content: MessageContent.ElicitationRequest,
    private val project: Project,
    private val onSubmit: (Map<String, Any>) -> Unit = {},
    private val onCancel: () -> Unit = {},
    private val onError: () -> Unit = {},
) : JPanel(BorderLayout()) {

    private val log = GitHubLogger(ElicitationRequestPanel::class.java)
    // Fixed from the constructor argument. update() switches between readonly and form views, but
    // the form and inline panel always use this request.
    private val request: MCPElicitationRequest = content.request
    var inlinePanel: InlineElicitationInputPanel? = null
        private set

    init {
        isOpaque = false
        update(content)
    }

    /**
     * Rebuilds the panel, showing either the submitted data or the request form
     */
    fun update(content: MessageContent.ElicitationRequest) {
        // Clears the previous view so repeated update() calls replace the content rather than
        // stacking panels.
        removeAll()
        
        // A request marked submitted but with null data still shows the editable form.
        val submittedData = content.submittedData

        // Show readonly or editable panel depending on whether data has been submitted
        if (content.isSubmitted && submittedData != null) {
            // Show read-only panel with the submitted values
            val readonlyPanel = ReadonlyElicitationSubmitPanel(content.request, submittedData)
            add(readonlyPanel, BorderLayout.CENTER)
        } else {
            val formPanel = createFormPanel()
            add(formPanel, BorderLayout.CENTER)
        }

        // Required after changing the children of a container that is already displayed.
        revalidate()
        repaint()
    }

    private fun createFormPanel(): JPanel {
        val panel = JPanel(GridBagLayout())
        panel.isOpaque = false
        panel.border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 12, 12, 12),
            BorderFactory.createCompoundBorder(
                RoundLineBorder(
                    Style.Colors.CodeBlock.border,
                    1,
                    true,
                    4
                ),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
            )
        )

        val titleLabel = JLabel("Request for input - ${request.mcpServer} (MCP Server)")
        titleLabel.font = titleLabel.font.deriveFont(Font.BOLD)

        val messageLabel = JLabel(request.message)
        messageLabel.foreground = Style.Colors.SECONDARY_TEXT

        val buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false
            // FlowLayout also puts its 8px hgap before the first button. The -8 left inset cancels
            // it so the buttons line up with the labels.
            border = BorderFactory.createEmptyBorder(0, -8, 0, 0)
        }

        val yesButton = JButton("Respond").apply {
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            addActionListener { handleResponse(true) }

        }
        buttonPanel.add(yesButton)

        val noButton = JButton("Cancel").apply {
            addActionListener {
                handleResponse(false)
                // Hides the whole request panel, not only the form. onCancel runs later on the
                // coroutine scope.
                this@ElicitationRequestPanel.isVisible = false
            }
        }
        buttonPanel.add(noButton)

        val gbc = GridBagConstraints().apply {
            gridx = 0
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            weighty = 1.0
            gridy = 0
            insets = JBUI.insets(4, 4, 2, 4)
        }
        panel.add(titleLabel, gbc)

        gbc.gridy = 1
        gbc.insets = JBUI.insets(2, 4, 4, 4)
        panel.add(messageLabel, gbc)

        gbc.gridy = 2
        gbc.insets = JBUI.insets(4, 0, 4, 0)
        panel.add(buttonPanel, gbc)

        return panel
    }

    /**
     * Cancel the elicitation request and dispose the inline form
     */
    fun cancelRequest() {
        // The hide fallback applies when no inline form exists, either because Respond was never
        // clicked or because creating the form threw.
        inlinePanel?.cancelAndDisposeForm() ?: run {
            // If no inline panel exists, just hide this panel
            this.isVisible = false
        }
        // When the project has no coroutine scope, the launch is skipped and onCancel is never
        // called.
        CopilotPluginService.getCoroutineScope(project)?.launch {
            onCancel()
        }
    }

    private fun handleResponse(accepted: Boolean) {
        if (accepted) {
            // Show the inline elicitation input panel
            showInlineElicitationForm()
        } else {
            CopilotPluginService.getCoroutineScope(project)?.launch {
                onCancel()
            }
        }
    }

    /**
     * Hides the current form and shows the inline elicitation input panel instead
     */
    private fun showInlineElicitationForm() {
        // Clear current content
        removeAll()
        layout = BorderLayout()

        // Create and show the inline elicitation input panel
        try {
            val elicitationPanel = InlineElicitationInputPanel(
                request = request,
                onSubmit = { formValues ->
                    // Handle elicitation response acceptance with the entered form values
                    CopilotPluginService.getCoroutineScope(project)?.launch {
                        try {
                            onSubmit(formValues)
                        } catch (t: Throwable) {
                            log.warn("Failed to handle elicitation acceptance", t)
                            // Rethrown after logging so the failure still reaches the coroutine's
                            // exception handling instead of being swallowed here.
                            throw t
                        }
                    }
                },
                onCancel = {
                    // Handle elicitation response cancellation
                    CopilotPluginService.getCoroutineScope(project)?.launch {
                        onCancel()
                    }
                },
            )

            // Assigned only after construction succeeds, so cancelRequest falls back to hiding
            // this panel when the inline form could not be built.
            inlinePanel = elicitationPanel
            add(elicitationPanel, BorderLayout.CENTER)
        } catch (e: Exception) {
            log.warn("Failed to create InlineElicitationInputPanel", e)
            val errorPanel = ElicitationErrorPanel(e)
            add(errorPanel, BorderLayout.CENTER)
            onError() // Notify the caller of the error
        }

        // Update the display
        revalidate()
        repaint()
    }

}
