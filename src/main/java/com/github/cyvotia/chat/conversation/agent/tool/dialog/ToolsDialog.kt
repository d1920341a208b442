/*
 * Shows a modal dialog that wraps a ToolsPopupComponent and passes the caller's tool-status,
 * server-status and add-tools callbacks straight through to it. DialogWrapper's init() builds the
 * panels, calling createCenterPanel, which assigns the lateinit component, and createSouthPanel.
 * The search-field accessors depend on that component, so they work only after construction has
 * finished. The custom bottom bar puts a help icon and an "Add More Tools" link on the left and
 * the platform's OK/Cancel row on the right. Clicking the link closes the dialog and then runs the
 * add-tools callback.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Action
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * A dialog that displays the Tools interface in a modal popup.
 * Reuses the ToolsPopupComponent.
 */
class ToolsDialog(
    private val project: Project,
    private val currentChatMode: ChatMode? = null,
    private val onToolStatusChange: (String, String, Boolean, String) -> Unit,
    private val onServerStatusChange: (String, Boolean) -> Unit,
    private val onAddMoreToolsClick: () -> Unit
) : DialogWrapper(project) {

    /**
     * Fetched once when the dialog is constructed and handed to the popup component in
     * createCenterPanel.
     */
    private val mcpToolsService = MCPToolsService.getInstance()
    /**
     * Set only inside createCenterPanel; reading it before init() has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var toolsComponent: ToolsPopupComponent

    companion object {
        private const val MCP_DOCS_URL =
            "https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains"

        /**
         * JBUI.scale makes these sizes follow the IDE scale factor, so at 200% scaling the
         * 600-pixel minimum width becomes 1200 physical pixels.
         */
        private val DIALOG_MIN_SIZE = Dimension(JBUI.scale(600), JBUI.scale(400))
        private val DIALOG_PREFERRED_SIZE = Dimension(JBUI.scale(700), JBUI.scale(500))
        private val HELP_ICON_SIZE = Dimension(JBUI.scale(20), JBUI.scale(20))
    }

    init {
        title = "Configure Tools"
        isModal = true
        // Set custom button texts
        setOKButtonText("Apply")
        setCancelButtonText("Cancel")
        // Called after the title, modality and button texts are set, because init() builds the
        // dialog's panels and buttons from those settings.
        init()
    }

    override fun createCenterPanel(): JComponent {
        toolsComponent = ToolsPopupComponent(
            mcpToolsService = mcpToolsService,
            currentChatMode = currentChatMode,
            onToolStatusChange = onToolStatusChange,
            onServerStatusChange = onServerStatusChange,
            onAddMoreToolsClick = onAddMoreToolsClick
        )

        // Set preferred size for better proportions
        toolsComponent.preferredSize = DIALOG_PREFERRED_SIZE
        toolsComponent.minimumSize = DIALOG_MIN_SIZE

        return toolsComponent
    }

    override fun createSouthPanel(): JComponent {
        val panel = JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            // A one-pixel line on the top edge only separates the bottom bar from the tools
            // content.
            border = BorderFactory.createMatteBorder(1, 0, 0, 0, JBColor.border())
        }

        // Left side: Help icon and "Add More Tools" link
        val leftPanel = createLeftSection()

        // Right side: OK and Cancel buttons
        val rightPanel = createRightSection()

        panel.add(leftPanel, BorderLayout.WEST)
        panel.add(rightPanel, BorderLayout.EAST)

        return panel
    }

    /**
     * A GridBagLayout with weighty 1.0 and CENTER anchor keeps the icon-and-link row vertically
     * centered in whatever height the bottom bar gets.
     */
    private fun createLeftSection(): JPanel {
        val leftPanel = JPanel(GridBagLayout()).apply {
            background = null
        }

        val leftContent = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            background = null
        }

        // Help icon
        val helpIcon = createHelpIcon()
        leftContent.add(helpIcon)
        leftContent.add(Box.createHorizontalStrut(12))

        // Add More Tools button
        val addMoreToolsButton = createAddMoreToolsButton()
        leftContent.add(addMoreToolsButton)

        // Disable the button if MCP is disabled by feature flag
        addMoreToolsButton.isEnabled = FeatureFlagManager.isMcpEnabled

        // Center vertically in the available space
        val gbc = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weighty = 1.0
            anchor = GridBagConstraints.CENTER
            fill = GridBagConstraints.HORIZONTAL
        }

        leftPanel.add(leftContent, gbc)

        return leftPanel
    }

    private fun createHelpIcon(): JLabel {
        return JLabel(AllIcons.General.ContextHelp).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = createHelpTooltip()
            preferredSize = HELP_ICON_SIZE
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    BrowserUtil.browse(MCP_DOCS_URL)
                }
            })
        }
    }

    private fun createHelpTooltip(): String {
        return "<html>MCP helps extend and manage developer tools efficiently.<br/>" +
                "<a href='$MCP_DOCS_URL'>Get more info</a> about MCP and how it helps.</html>"
    }

    private fun createAddMoreToolsButton(): JBLabel {
        val button = JBLabel("+ Add More Tools...").apply {
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // Mouse listeners still fire on a disabled label, so this guard is what
                    // actually stops the link when MCP is turned off.
                    if (!isEnabled) return
                    // The dialog closes with the OK code before the callback runs, so any
                    // follow-up UI opened by the callback does not appear behind this modal
                    // dialog.
                    close(OK_EXIT_CODE)
                    onAddMoreToolsClick()
                }

                override fun mouseEntered(e: MouseEvent) {
                    foreground = JBUI.CurrentTheme.Link.Foreground.HOVERED
                }

                override fun mouseExited(e: MouseEvent) {
                    foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
                }
            })
        }

        // Update tooltip based on enabled state
        button.addPropertyChangeListener("enabled") { evt ->
            button.toolTipText = if (evt.newValue == false) {
                "MCP servers are disabled by your organization. Contact your admin to enable them."
            } else {
                null
            }
        }

        return button
    }

    private fun createRightSection(): JComponent {
        // The base implementation builds the standard button row from createActions; its border is
        // replaced with 8 pixels of top padding to line up with the left section.
        val buttonPanel = super.createSouthPanel()
        buttonPanel.border = JBUI.Borders.empty(8, 0, 0, 0)
        return buttonPanel
    }

    /**
     * Focus goes to the search field's text editor, so the user can type into the search field
     * right after the dialog opens.
     */
    override fun getPreferredFocusedComponent(): JComponent {
        // Focus the search field when dialog opens
        return toolsComponent.searchField.textEditor
    }

    override fun createActions(): Array<Action> {
        // Only OK, labelled "Apply", and Cancel are offered, which drops the default help button.
        return arrayOf(okAction, cancelAction)
    }

    /**
     * The search field of the tools component.
     */
    val searchField: SearchTextField
        get() = toolsComponent.searchField
}
