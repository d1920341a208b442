/*
 * Adds an action that is always enabled and opens a modal dialog showing GitHub Copilot quota
 * usage as labelled progress bars. actionPerformed builds QuotaDialog, whose init() calls
 * createCenterPanel. That method fetches the quota once from CopilotQuotaService and picks one of
 * three layouts: an unavailable message, a free-plan view with chat and completions, or a paid
 * view that also shows premium requests. Each bar comes from createProgressSection, which receives
 * a used percentage (100 minus the remaining percentage) or -1 for unlimited. The panel's fixed
 * preferred height grows as the optional upgrade and overage rows are added.
 */
package com.github.cyvotia.actions

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.services.CopilotQuotaService
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.progress.util.ColorProgressBar
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.ClientProperty
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Dimension
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.border.EmptyBorder

/**
 * Title, description and icon are read from the bundle when the action is built, while the dialog
 * text below is fixed English.
 */
class QuotaUsageAction : AnAction(
    CopilotBundle.get("action.copilot.quotaUsage.title"),
    CopilotBundle.get("action.copilot.quotaUsage.description"),
    CopilotIcons.COPILOT
) {

    /**
     * update only sets a flag, so running it on the UI thread costs almost nothing.
     */
    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    /**
     * Shown and enabled in every context; the project check is left to actionPerformed.
     */
    override fun update(e: AnActionEvent) {
        e.presentation.isEnabledAndVisible = true
    }

    override fun actionPerformed(e: AnActionEvent) {
        // The dialog needs a project as its parent, so without one the action silently does
        // nothing.
        val project = e.project ?: return
        val dialog = QuotaDialog(project)
        dialog.show()
    }

    /**
     * Builds its whole content once, when it is constructed, from a single quota fetch; nothing
     * refreshes it while it is open.
     */
    private class QuotaDialog(project: Project) : DialogWrapper(project) {
        init {
            title = "GitHub Copilot Quota Usage"
            isResizable = false
            // Must come after title and isResizable are set: DialogWrapper.init() is what calls
            // createCenterPanel and createSouthPanel, so the quota fetch runs here, inside the
            // constructor.
            init()
        }

        /**
         * Expects an ISO year-month-day string, since LocalDate.parse throws on other formats, and
         * renders it as the full English month name, the day without padding and a four-digit
         * year, regardless of the IDE locale.
         */
        private fun formatResetDate(dateStr: String): String {
            val date = LocalDate.parse(dateStr)
            val formatter = DateTimeFormatter.ofPattern("MMMM d, yyyy", java.util.Locale.ENGLISH)
            return date.format(formatter)
        }

        @Suppress("DialogTitleCapitalization") override fun createCenterPanel(): JComponent {
            val panel = JPanel(BorderLayout())
            panel.border = EmptyBorder(10, 15, 10, 15)

            val contentPanel = JPanel()
            contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)

            val quotaResponse = CopilotQuotaService.getInstance().fetchQuotaInfo()
            // quota response missing or without reset date
            if (quotaResponse == null || quotaResponse.resetDate.isEmpty()) {
                addQuotaUnavailableMessage(contentPanel, panel)
                return panel
            }
            // free quota response
            if (quotaResponse.copilotPlan == "free") {
                var dialogHeight = 150
                // Free plans never check the unlimited flag. Remaining is truncated before
                // subtracting, so 37.6 remaining becomes 37 and the bar shows 63 percent used.
                contentPanel.add(
                    createProgressSection(QuotaCategory.CHAT_MESSAGES, 100 - quotaResponse.chat.percentRemaining.toInt())
                )

                contentPanel.add(Box.createVerticalStrut(10))

                contentPanel.add(
                    createProgressSection(QuotaCategory.CODE_COMPLETIONS,
                        100 - quotaResponse.completions.percentRemaining.toInt())
                )

                val resetDatePanel = JPanel(BorderLayout())
                val resetDateLabel = JLabel("Allowances resets on ${formatResetDate(quotaResponse.resetDate)}")
                resetDateLabel.foreground =
                    JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                resetDatePanel.add(resetDateLabel, BorderLayout.CENTER)
                contentPanel.add(resetDatePanel)

                // The upgrade row appears when either allowance has 25 or less remaining, e.g.
                // chat at 40 and completions at 20 qualifies.
                if (quotaResponse.chat.percentRemaining.toInt() <= 25 ||
                    quotaResponse.completions.percentRemaining.toInt() <= 25
                ) {
                    val upgradePanel = JPanel(BorderLayout())
                    val upgradeButton = JButton("Upgrade to Copilot Pro")
                    upgradeButton.isOpaque = false
                    // The button gets the highlighted default style only once at least one
                    // allowance is exhausted, i.e. its truncated remaining value is 0 or below.
                    if (quotaResponse.chat.percentRemaining.toInt() > 0 && quotaResponse.completions.percentRemaining.toInt() > 0) {
                        ClientProperty.put(upgradeButton, DarculaButtonUI.DEFAULT_STYLE_KEY, false)
                    } else {
                        ClientProperty.put(upgradeButton, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
                    }

                    upgradeButton.addActionListener {
                        BrowserUtil.browse("https://aka.ms/github-copilot-upgrade-plan")
                    }
                    upgradePanel.add(upgradeButton)
                    // The extra 50 pixels make room for the button row in the fixed-height panel.
                    dialogHeight += 50
                    contentPanel.add(upgradePanel, BorderLayout.CENTER)
                }

                panel.add(contentPanel, BorderLayout.CENTER)
                panel.preferredSize = Dimension(350, dialogHeight)
            } else {
                // paid quota response
                var dialogHeight = 200

                // An unlimited allowance is passed as -1, which createProgressSection shows as
                // "included" with an empty bar.
                contentPanel.add(
                    createProgressSection(QuotaCategory.CHAT_MESSAGES,
                        if (quotaResponse.chat.unlimited) -1 else 100 - quotaResponse.chat.percentRemaining.toInt())
                )

                contentPanel.add(Box.createVerticalStrut(10))

                contentPanel.add(
                    createProgressSection(QuotaCategory.CODE_COMPLETIONS,
                        if (quotaResponse.completions.unlimited) -1
                        else 100 - quotaResponse.completions.percentRemaining.toInt())
                )

                contentPanel.add(Box.createVerticalStrut(10))

                contentPanel.add(
                    createProgressSection(QuotaCategory.PREMIUM_REQUESTS,
                        if (quotaResponse.premiumInteractions.unlimited) -1
                        else 100 - quotaResponse.premiumInteractions.percentRemaining.toInt())
                )

                val resetDatePanel = JPanel(BorderLayout())
                val resetDateLabel = JLabel("Allowance resets on ${formatResetDate(quotaResponse.resetDate)}")
                resetDateLabel.foreground =
                    JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                resetDatePanel.add(resetDateLabel, BorderLayout.CENTER)


                // The overage notice appears only when paid overage is turned off and 25 percent
                // or less of premium requests remain.
                if (!quotaResponse.premiumInteractions.overagePermitted &&
                    quotaResponse.premiumInteractions.percentRemaining.toInt() <= 25
                ) {
                    val additionalRequestPanel = JPanel(BorderLayout())
                    val additionalRequestLabel = JLabel("Additional paid premium requests disabled.")
                    additionalRequestLabel.foreground =
                        JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                    additionalRequestPanel.add(additionalRequestLabel, BorderLayout.CENTER)

                    val paidAdditionalRequestPanel = JPanel(BorderLayout())
                    val paidAdditionalRequestButton = JButton("Manage paid premium requests")
                    paidAdditionalRequestButton.isOpaque = false
                    // As with the upgrade button, the default style marks the case where the
                    // premium allowance is used up.
                    if (quotaResponse.premiumInteractions.percentRemaining.toInt() <= 0) {
                        ClientProperty.put(paidAdditionalRequestButton, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
                    } else {
                        ClientProperty.put(paidAdditionalRequestButton, DarculaButtonUI.DEFAULT_STYLE_KEY, false)
                    }

                    paidAdditionalRequestButton.addActionListener {
                        BrowserUtil.browse("https://aka.ms/github-copilot-manage-overage")
                    }

                    paidAdditionalRequestPanel.add(paidAdditionalRequestButton)
                    // Business and enterprise plans get the notice without the manage button, so
                    // they need only 20 extra pixels instead of 50. Both branches place the notice
                    // above the reset date.
                    if (quotaResponse.copilotPlan == "business" || quotaResponse.copilotPlan == "enterprise") {
                        contentPanel.add(additionalRequestPanel)
                        contentPanel.add(resetDatePanel)
                        dialogHeight += 20
                    } else {
                        contentPanel.add(additionalRequestPanel)
                        contentPanel.add(resetDatePanel)
                        contentPanel.add(paidAdditionalRequestPanel)
                        dialogHeight += 50
                    }
                } else {
                    // With overage allowed or more than 25 percent left, only the reset date
                    // follows the bars.
                    contentPanel.add(resetDatePanel)
                }

                panel.add(contentPanel, BorderLayout.CENTER)
                panel.preferredSize = Dimension(350, dialogHeight)
            }
            return panel
        }

        /**
         * Returning null leaves out DialogWrapper's bottom button row, so the dialog is closed
         * through its window controls.
         */
        override fun createSouthPanel(): JComponent? {
            return null
        }

        /**
         * No component is asked to take focus when the dialog opens.
         */
        override fun getPreferredFocusedComponent(): JComponent? {
            return null
        }

        /**
         * value is the used percentage: any negative value means unlimited, and values above 100
         * are capped for both the text and the bar.
         */
        private fun createProgressSection(label: QuotaCategory, value: Int): JPanel {
            val sectionPanel = JPanel(BorderLayout())

            val labelPanel = JPanel(BorderLayout())
            labelPanel.add(JLabel(label.toString()), BorderLayout.WEST)

            // Picks the right-hand text, e.g. -1 gives "included", 130 gives "100%" and 63 gives
            // "63%".
            val valueLabel = JLabel(
                if (value < 0) {
                    "included"
                } else if (value > 100) {
                    "100%"
                } else {
                    "$value%"
                }
            )
            valueLabel.foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
            // Shrinks the value text to 90 percent of the label font size, keeping the font family
            // and style.
            valueLabel.font = valueLabel.font.let {
                val newSize = it.size2D * 0.9f
                it.deriveFont(newSize)
            }
            labelPanel.add(valueLabel, BorderLayout.EAST)

            sectionPanel.add(labelPanel, BorderLayout.NORTH)

            val progressPanel = JPanel(BorderLayout())
            val progressBar = JProgressBar(0, 100)
            progressBar.isOpaque = true
            // Keeps the bar inside its 0 to 100 model range; unlimited sections show an empty bar.
            progressBar.value = when {
                value > 100 -> 100
                value < 0 -> 0
                else -> value
            }

            when {
                // Colours are based on the unclamped value: 90 or more turns red, 75 to 89 turns
                // yellow, and below 75 keeps the theme's default bar colour.
                value >= 90 -> progressBar.foreground = ColorProgressBar.RED
                value >= 75 -> progressBar.foreground = ColorProgressBar.YELLOW
            }

            progressPanel.add(progressBar, BorderLayout.CENTER)
            sectionPanel.add(progressPanel, BorderLayout.CENTER)

            return sectionPanel
        }

        /**
         * Used when the fetch returns null or the reset date is empty; the panel is only 50 pixels
         * tall because it holds a single line.
         */
        private fun addQuotaUnavailableMessage(contentPanel: JPanel, panel: JPanel) {
            val messageLabel = JLabel("GitHub Copilot quota usage is not available now.")
            contentPanel.add(messageLabel)
            panel.add(contentPanel, BorderLayout.CENTER)
            panel.preferredSize = Dimension(350, 50)
        }

    }

    /**
     * toString returns displayName, which createProgressSection uses directly as the section's
     * label text.
     */
    @Suppress("EnumEntryName") enum class QuotaCategory(val displayName: String) {
        CHAT_MESSAGES("Chat messages"), CODE_COMPLETIONS("Code completions"), PREMIUM_REQUESTS("Premium requests");

        override fun toString(): String {
            return displayName
        }
    }

}
