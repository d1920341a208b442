/*
 * Shows a card asking the user whether a tool request on a sensitive file may go ahead, and passes
 * the answer to ToolConfirmationManager. The init block stacks four rows in a GridBagLayout:
 * title, message, a Show More link and the buttons. The title and message text come from
 * substrings of request.name and the optional filePath input. Clicking the link switches the
 * message label between the stored summary and a detailed text built from sensitiveRuleDescription
 * and the full path. Each button calls handleConfirmation and then hides the card;
 * handleConfirmation launches the manager call in the project's coroutine scope and calls onSubmit
 * without waiting for it.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationManager
import com.github.cyvotia.chat.conversation.agent.tool.ToolConfirmationRequest
import com.github.cyvotia.chat.conversation.utils.sensitiveRuleDescription
import com.github.cyvotia.chat.conversation.utils.toSensitiveAutoAllowKey
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.ClientProperty
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBOptionButton
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.launch
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import java.io.File
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Panel for confirming operations on sensitive files.
 * This panel is shown when the AI wants to create, edit or read a sensitive file,
 * requesting user permission before proceeding.
 */
class SensitiveFileEditConfirmationPanel(
    private val project: Project,
    private val request: ToolConfirmationRequest,
    private val onSubmit: (JComponent) -> Unit = {}
) : JPanel(GridBagLayout()) {

    /**
     * Enum representing the different confirmation actions available to the user
     */
    private enum class ConfirmationAction {
        /**
         * One value per choice: the main Allow button gives ACCEPT, Skip gives DISMISS, and the
         * option button's drop-down gives the session and workspace values.
         */
        ACCEPT,
        ACCEPT_FOR_SESSION,
        ACCEPT_FOR_WORKSPACE,
        DISMISS
    }

    private val titlePanel: JPanel
    // Kept so that toggling back from the detailed view restores the short text without rebuilding
    // it.
    private val summaryMessage: String
    private val messageLabel: JLabel
    // False while the summary is shown; each click on the link flips it.
    private var isDetailedViewShown = false
    // Its first child must stay the Show More label, because toggleDetailedInformation reads
    // components[0] and casts it to JLabel.
    private val showMorePanel: JPanel
    private val buttonPanel: JPanel // 按钮容器
    init {
        // 构建标题区域
        titlePanel = createTitlePanel()

        // Build content area
        summaryMessage = getSummaryMessage()
        messageLabel = JLabel().apply {
            // The label renders HTML, so newlines become <br>; the bold tag in the summary is
            // markup, while the file name inside it was escaped with escapeXmlEntities so
            // characters like < or & show literally.
            text = "<html>${summaryMessage.replace("\n", "<br>")}</html>"
            foreground = Style.Colors.SECONDARY_TEXT
        }
        
        // Build Show More link
        showMorePanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            val showMoreLabel = JLabel("Show More").apply {
                font = font.deriveFont(13f)
                foreground = JBColor.BLUE
                cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
                addMouseListener(object : java.awt.event.MouseAdapter() {
                    override fun mouseClicked(e: java.awt.event.MouseEvent) {
                        // The same label instance is later relabelled Show Less or Show More by
                        // the toggle.
                        toggleDetailedInformation()
                    }
                })
            }
            add(showMoreLabel)
            
        }
        
        // Build button panel（左对齐，减少左侧内边距）
        buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
            isOpaque = false
            // 减少左侧 padding
            border = BorderFactory.createEmptyBorder(0, -8, 0, 0)


            // Every action records the answer first and then hides the whole card, so the card
            // vanishes after any choice; it stays in its parent, only invisible.
            val allowAction = object : AbstractAction("Allow") {
                override fun actionPerformed(e: ActionEvent) {
                    handleConfirmation(ConfirmationAction.ACCEPT)
                    this@SensitiveFileEditConfirmationPanel.isVisible = false
                }
            }
            val allowSessionAction = object : AbstractAction("Allow in this Session") {
                override fun actionPerformed(e: ActionEvent) {
                    handleConfirmation(ConfirmationAction.ACCEPT_FOR_SESSION)
                    this@SensitiveFileEditConfirmationPanel.isVisible = false
                }
            }
            val allowWorkspaceAction = object : AbstractAction("Allow in this Workspace") {
                override fun actionPerformed(e: ActionEvent) {
                    handleConfirmation(ConfirmationAction.ACCEPT_FOR_WORKSPACE)
                    this@SensitiveFileEditConfirmationPanel.isVisible = false
                }
            }

            // 主按钮：点击主体即允许，下拉选项可按会话或工作区记住允许
            val allowButton = JBOptionButton(allowAction, arrayOf(allowSessionAction, allowWorkspaceAction)).apply {
                // Gives the option button the default (primary) button style under the Darcula UI.
                ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            }
            add(allowButton)

            // 次按钮：Skip -> dismiss
            val skipBtn = JButton("Skip").apply {
                addActionListener {
                    handleConfirmation(ConfirmationAction.DISMISS)
                    this@SensitiveFileEditConfirmationPanel.isVisible = false
                }
            }
            add(skipBtn)
        }
        
        // Set main panel properties
        isOpaque = false
        // The outer empty border spaces the card 12px from its neighbours; the rounded line border
        // uses the code block border colour inside that margin.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(12, 12, 12, 12),
            RoundLineBorder(Style.Colors.CodeBlock.border, 1, true, 4)
        )
        
        // Use GridBagLayout for layout
        val gbc = GridBagConstraints()
        // Every row sits in column 0 and stretches both ways. GridBagLayout copies the constraints
        // on each add, so changing gridy and insets later leaves the rows already added unchanged.
        gbc.gridx = 0
        gbc.fill = GridBagConstraints.BOTH
        gbc.weightx = 1.0
        gbc.weighty = 1.0
        
        // Add title panel
        gbc.gridy = 0
        gbc.insets = JBUI.insets(8, 8, 0, 8)
        add(titlePanel, gbc)
        
        // Add content area
        gbc.gridy = 1
        add(messageLabel, gbc)
        
        // Add Show More
        gbc.gridy = 2
        // A zero top inset keeps the link directly under the message, which already carries the
        // title row's side insets.
        gbc.insets = JBUI.insets(0, 8, 0, 8)
        add(showMorePanel, gbc)

        // 按钮区
        gbc.gridy = 3
        // Eight pixels on every side, scaled by JBUI for the current display.
        gbc.insets = JBUI.insets(8)
        add(buttonPanel, gbc)

    }

    /**
     * 获取按钮面板（Allow/Skip）。
     */
    fun getButtonPanel(): JPanel = buttonPanel

    /**
     * Create title panel
     */
    private fun createTitlePanel(): JPanel {
        // Runs first in init; it only reads request through getDynamicTitle, so it needs none of
        // the other fields.
        return JPanel(FlowLayout(FlowLayout.LEFT, 4, 0)).apply {
            isOpaque = false
            // Add tool icon
            val iconLabel = JLabel(CopilotIcons.McpTools)
            add(iconLabel)
            
            // Dynamic title based on tool name
            val title = getDynamicTitle()
            val titleLabel = JLabel(title).apply {
                font = font.deriveFont(Font.BOLD) // Make title bold
            }
            add(titleLabel)
        }
    }
    

    /**
     * Get dynamic title based on the tool being used
     */
    private fun getDynamicTitle(): String {
        val toolName = request.name
        // Checks run in order, so a name containing both create_file and read_file gets the
        // creating title; a name such as x_read_file gives "Allow reading sensitive files?".
        return when {
            toolName.contains("create_file") -> "Allow creating sensitive files?"
            toolName.contains("insert_edit_into_file") -> "Allow edits to sensitive files?"
            toolName.contains("read_file") -> "Allow reading sensitive files?"
            else -> "Allow operation on sensitive files?"
        }
    }

    /**
     * Get operation type based on tool name
     */
    private fun getOperationType(): String {
        val toolName = request.name
        // Uses the same order as getDynamicTitle, so the verb in the message always matches the
        // title.
        return when {
            toolName.contains("create_file") -> "create"
            toolName.contains("insert_edit_into_file") -> "edit"
            toolName.contains("read_file") -> "read"
            else -> "access"
        }
    }

    /**
     * Get summary message for main area
     */
    private fun getSummaryMessage(): String {
        val input = request.input
        // A missing input or a missing filePath key leads to the generic sentence without a name.
        val filePath = input?.get("filePath")?.asString
        val operationType = getOperationType()

        return if (filePath != null) {
            // Only the last path segment is shown here: a filePath of /a/b/.env shows .env in
            // bold. The full path appears only in the detailed view.
            val fileName = StringUtil.escapeXmlEntities(File(filePath).name)
            "The model wants to $operationType sensitive files (<b>$fileName</b>).\n\nDo you want to allow this?"
        } else {
            "The model wants to $operationType sensitive files.\n\nDo you want to allow this?"
        }
    }

    /**
     * Toggle between summary and detailed information
     */
    private fun toggleDetailedInformation() {
        isDetailedViewShown = !isDetailedViewShown
        
        val newMessage = if (isDetailedViewShown) {
            // Built again on every expand instead of being cached, so it reflects whatever
            // sensitiveRuleDescription returns at that moment.
            val ruleDescription = extractRuleDescription()
            val input = request.input
            val filePath = input?.get("filePath")?.asString
            val message = StringBuilder()

            message.append("⚠️ ")

            // An empty description falls back to the generic "sensitive files" wording.
            if (ruleDescription.isNotEmpty()) {
                message.append("Edits or access to '${StringUtil.escapeXmlEntities(ruleDescription)}' needs confirmation.")
            } else {
                message.append("Edits or access to 'sensitive files' need confirmation.")
            }

            message.append("\n\n")

            if (filePath != null) {
                val operationType = getOperationType()
                // The whole path is escaped here, unlike the summary, which shows only the name.
                message.append("The model wants to $operationType sensitive files (<b>${StringUtil.escapeXmlEntities(filePath)}</b>).")
            } else {
                message.append("The model wants to operate on sensitive files.")
            }

            message.append("\n\nDo you want to allow this?")
            message.toString()
        } else {
            summaryMessage
        }

        // Uses the same newline-to-<br> HTML wrapping as init, so both texts render alike.
        messageLabel.text = "<html>${newMessage.replace("\n", "<br>")}</html>"
        val showMoreButton = showMorePanel.components[0] as JLabel
        showMoreButton.text = if (isDetailedViewShown) "Show Less" else "Show More"
        
        // The text length changes, which changes the label's preferred size, so the layout is
        // redone before repainting.
        revalidate()
        repaint()
    }

    /**
     * Extract rule description from the request
     */
    private fun extractRuleDescription(): String {
        // Delegates to sensitiveRuleDescription; an empty result is handled by the caller's
        // fallback.
        return sensitiveRuleDescription(request)
    }

    /**
     * Handle confirmation based on selected action
     */
    private fun handleConfirmation(action: ConfirmationAction) {
        val scope = CopilotPluginService.getCoroutineScope(project)
        // The safe call skips the launch when getCoroutineScope returns null; the manager calls
        // below then do not run.
        scope?.launch {
            when (action) {
                ConfirmationAction.ACCEPT -> {
                    ToolConfirmationManager.getInstance().accept(request.identifier, project)
                }
                ConfirmationAction.ACCEPT_FOR_SESSION -> {
                    // 会话级记住允许，避免后续再次确认
                    val key = request.toSensitiveAutoAllowKey()
                    // With no key, nothing is remembered and only this one request is accepted.
                    if (key != null) {
                        ToolConfirmationManager.getInstance().rememberSensitiveAutoAllow(key)
                    }
                    // Within the coroutine, the remember call runs before accept, so the rule is
                    // stored by the time accept runs.
                    ToolConfirmationManager.getInstance().accept(request.identifier, project)
                }
                ConfirmationAction.ACCEPT_FOR_WORKSPACE -> {
                    // 工作区级记住允许
                    val key = request.toSensitiveAutoAllowKey()
                    if (key != null) {
                        // The workspace variant also passes project, unlike the session variant,
                        // which passes only the key.
                        ToolConfirmationManager.getInstance().rememberSensitiveWorkspaceAutoAllow(project, key)
                    }
                    ToolConfirmationManager.getInstance().accept(request.identifier, project)
                }
                ConfirmationAction.DISMISS -> {
                    // Skip dismisses the request by the same identifier that accept would use.
                    ToolConfirmationManager.getInstance().dismiss(request.identifier, project)
                }
            }
        }
        // Runs on the calling thread as soon as launch returns, so it does not wait for the
        // manager call to finish.
        onSubmit(this@SensitiveFileEditConfirmationPanel)
    }
}
