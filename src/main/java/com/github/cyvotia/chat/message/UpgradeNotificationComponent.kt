/*
 * Builds the warning card shown when a chat request returns a quota or plan error. The constructor
 * message is compared with fixed quota texts, and the result picks the label text, whether a link
 * is clickable and whether the upgrade button shows. For some messages it also changes the default
 * model everywhere through CopilotModelService, so creating the component has a side effect. The
 * layout nests a rounded content panel with an icon column, a text column and a button row inside
 * this outer padded panel.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.input.ChatMode
import com.github.cyvotia.chat.input.CurrentChatModeHolder
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.components.service
import com.intellij.ui.ClientProperty
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

class UpgradeNotificationComponent(private val message: String) : JPanel(GridBagLayout()) {
    /**
     * The three quota texts below are matched by exact string equality in init, so any change in
     * wording or spacing on either side sends the message to the final branch, which shows it
     * verbatim.
     */
    private val proErrorMessage = "You've reached your monthly chat messages quota. " +
            "Please enable additional paid premium requests, upgrade to Copilot Pro+, or wait for your allowance to renew."
    private val proPlusErrorMessage = "You've reached your monthly chat messages quota. " +
            "Please enable additional paid premium requests or wait for your allowance to renew."
    private val businessAndEnterpriseErrorMessage = "You've reached your monthly chat messages quota. " +
            "Please reach out to your organization's Copilot admin to enable additional paid premium requests or wait for your allowance to renew."
    private val quotaUsageMessage = "You have exceeded your premium request allowance."
    /**
     * One URL serves as both the anchor href in the label HTML and the target of the label's click
     * listener.
     */
    private val additionalRequestsLink = "https://aka.ms/github-copilot-manage-overage"
    private val additionalRequestsLinkText = "Enable additional paid premium requests"
    private val additionalRequestsMessage = " to continue using premium models."
    private val additionRequestMessageForAdmin = "To enable additional paid premium requests, contact your organization admin."
    private val byokQuotaUsageMessage = "You have exceeded your quota for BYOK(Bring Your Own Key) models."

    /**
     * Paints its own rounded background instead of relying on opaque fill, so the card keeps soft
     * corners.
     */
    private val contentPanel = object : JPanel(GridBagLayout()) {
        override fun paintComponent(g: Graphics) {
            // Works on a copy of the Graphics so the antialiasing hint and color do not leak into
            // later painting; the dispose call releases that copy.
            val g2d = g.create() as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            // Draw rounded rectangle background
            g2d.color = Style.Colors.Message.userMessageBackground
            // An arc width and height of 16 gives corners with an 8 px radius across the full
            // panel bounds.
            g2d.fill(
                RoundRectangle2D.Float(
                    0f,
                    0f,
                    width.toFloat(),
                    height.toFloat(),
                    16f, // corner arc width
                    16f  // corner arc height
                )
            )
            g2d.dispose()
        }
    }.apply {
        // Must stay non-opaque, or Swing would fill the square corners outside the rounded shape.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12) // Add padding
    }

    private val warningIcon = JLabel(AllIcons.General.Warning)
    private val messageLabel = JLabel()
    private val upgradeButton = JButton("Upgrade your plan").apply {
        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        isOpaque = false
    }
    /**
     * Exhaustive when over ChatMode, so a new mode will not compile until it is mapped to a scope
     * here.
     */
    private fun convertChatModeToModelScope(mode: ChatMode): ModelScope {
        return when (mode) {
            ChatMode.Ask -> ModelScope.CHAT_PANEL
            ChatMode.Edit -> ModelScope.EDIT_PANEL
            ChatMode.Agent -> ModelScope.AGENT_PANEL
        }
    }
    /**
     * Property initializers run in order before init, so the service exists before the fallback
     * model is read from it. The fallback is read only once, at construction.
     */
    private val copilotModelService = CopilotModelService()
    private val chatFallbackModel = copilotModelService.chatFallbackModel
    private val leftPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    private val rightPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    private val bottomPanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    init {
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        isOpaque = true

        messageLabel.foreground = com.github.cyvotia.style.Style.Colors.PRIMARY_TEXT
        val currentChatModeHolder = project.service<CurrentChatModeHolder>()
        // Looks up the default model for the scope of the chat mode active when the component is
        // built.
        val currentModel = copilotModelService.getDefaultModel(convertChatModeToModelScope(currentChatModeHolder.mode))

        // A model whose isBYOK() is true takes priority: it gets its own text, with no model
        // switch and no link.
        if(currentModel != null && currentModel.isBYOK()) {
            messageLabel.text = "<html><body style='width: 100%'>$byokQuotaUsageMessage</body></html>"
        }
        else{
            // For the two individual-plan texts, a non-null fallback becomes the default for all
            // scopes and is named in the text. Otherwise only the quota notice and link appear.
            if(message == proErrorMessage || message == proPlusErrorMessage) {
                if(chatFallbackModel !=null) {
                    copilotModelService.setAllDefaultModel(chatFallbackModel)
                    messageLabel.text = "<html><body style='width: 100%'>$quotaUsageMessage We have automatically switched you to ${chatFallbackModel} which is included with your plan. <a href='$additionalRequestsLink'>$additionalRequestsLinkText</a> $additionalRequestsMessage</body></html>"
                }
                else messageLabel.text = "<html><body style='width: 100%'>$quotaUsageMessage <a href='$additionalRequestsLink'>$additionalRequestsLinkText</a> $additionalRequestsMessage</body></html>"
                // JLabel draws the anchor but does not follow it, so this listener opens the page
                // on a click anywhere on the label.
                messageLabel.addMouseListener(object : MouseAdapter() {
                    override fun mouseClicked(e: MouseEvent) {
                        BrowserUtil.browse(additionalRequestsLink)
                    }
                })

            } else if(message == businessAndEnterpriseErrorMessage) {
                // The organization text gets the same switch as above but adds no link and no
                // listener.
                if(chatFallbackModel!=null) {
                    copilotModelService.setAllDefaultModel(chatFallbackModel)
                    messageLabel.text = "<html><body style='width: 100%'>$quotaUsageMessage We have automatically switched you to ${chatFallbackModel} which is included with your plan. $additionRequestMessageForAdmin</body></html>"
                } else messageLabel.text = "<html><body style='width: 100%'>$quotaUsageMessage $additionRequestMessageForAdmin</body></html>"
            }
            else messageLabel.text = "<html><body style='width: 100%'>$message</body></html>"

        }

        // A substring check, so any message mentioning the trial phrase shows the upgrade button,
        // including the business and BYOK cases.
        if(message.contains("30-day free trial")){
            upgradeButton.addActionListener {
                BrowserUtil.browse("https://aka.ms/github-copilot-upgrade-plan")
            }
        }
        else{
            // The hidden button is still added below, but GridBagLayout ignores invisible
            // components, so the bottom row takes no height.
            upgradeButton.isVisible = false
        }

        // Add components to left panel
        leftPanel.add(warningIcon, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTH
            // With weighty 1.0 and NORTH anchor, the icon stays at the top when the message wraps
            // onto several lines.
            weighty = 1.0
            insets = Insets(0, 0, 0, 2)
        })

        // Add components to right panel
        rightPanel.add(messageLabel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            // Horizontal fill with weightx 1.0 gives the HTML label the full column width, which
            // it needs to wrap.
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            anchor = GridBagConstraints.WEST
            // The 8 px bottom inset separates the text from the button row.
            insets = Insets(0, 0, 8, 0)
            foreground = com.github.cyvotia.style.Style.Colors.SECONDARY_TEXT
        })
        // Add components to bottom panel
        bottomPanel.add(upgradeButton, GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            anchor = GridBagConstraints.WEST
        })

        // Add panels to content panel
        contentPanel.add(leftPanel, GridBagConstraints().apply {
            // The icon column sits at cell (0,0) and stretches vertically beside the text in cell
            // (1,0).
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.NORTH
            fill = GridBagConstraints.VERTICAL
            insets = Insets(0, 0, 0, 8)
        })

        contentPanel.add(rightPanel, GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.BOTH
        })

        contentPanel.add(bottomPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            // Spanning both columns puts the button under the icon as well, aligned to the left
            // edge.
            gridwidth = 2
            anchor = GridBagConstraints.WEST
        })

        // Add content panel to main panel
        add(contentPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            // Both weights and fill let the card grow to the outer panel's full size.
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        })
    }


}
