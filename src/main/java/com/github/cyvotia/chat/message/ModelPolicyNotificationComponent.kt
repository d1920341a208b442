/*
 * Shows a rounded notification card in a chat message when a model is blocked by policy, with a
 * button to enable it. The constructor looks up the model once from its name. That result sets the
 * title, the terms text and its link, what a click opens, and whether the Enable button shows.
 * Clicking Enable sends a set-policy command on a pooled thread and waits for the reply. It then
 * returns to the UI thread through invokeLater, which either hides the button and calls the retry
 * callback or adds an error row below the button.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotSetModelPolicyCommand
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.models.getChatCopilotModelByModelName
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.application.ApplicationManager
import com.intellij.ui.ClientProperty
import com.intellij.util.ui.JBUI
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.geom.RoundRectangle2D
import java.util.regex.Pattern
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * retryOnModelPolicyGain runs on the UI thread, and only after the promise succeeds with the reply
 * "OK".
 */
class ModelPolicyNotificationComponent(retryOnModelPolicyGain: () -> Unit, modelName: String?, modelProviderName: String?) :
    JPanel(GridBagLayout()) {
    private val conversationClient = CopilotAgentConversationClient()

    private val copilotModelService = CopilotModelService()

    /**
     * Set once in init by fetchModel; null hides both the Enable button and the message label.
     */
    private var copilotModel: CopilotModel? = null

    /**
     * Passes the given component's retry as the callback, so a successful enable calls that
     * component's retry.
     */
    constructor(
        messageComponent: MessageComponent,
        modelName: String?,
        modelProviderName: String?,
    ) : this(messageComponent::retry, modelName, modelProviderName)

    /**
     * Paints its own rounded background with a 16-pixel arc and stays non-opaque, so Swing paints
     * no square fill behind the rounded corners.
     */
    private val contentPanel = object : JPanel(GridBagLayout()) {
        init {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        }

        override fun paintComponent(g: Graphics) {
            // Drawing on a copy keeps the antialiasing hint and color out of the shared Graphics;
            // the copy is disposed once the fill is done.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = Style.Colors.Message.userMessageBackground
            g2.fill(
                RoundRectangle2D.Float(
                    0f, 0f, width.toFloat(), height.toFloat(),
                    16f, 16f
                )
            )
            g2.dispose()
        }
    }

    private val enableButton: JButton = JButton("Enable").apply {
        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        isOpaque = false
        addActionListener {
            // Disabled before the background call, so more clicks can't start a second request
            // while one is pending.
            enableButton.isEnabled = false
            ApplicationManager.getApplication().executeOnPooledThread {
                try {
                    // This throw goes to the catch below, which shows the manual-enable error with
                    // a link to the settings page.
                    val modelId = copilotModel?.id ?: throw IllegalStateException("Copilot model ID is not available")
                    val enableModelPromise = conversationClient
                        .setModelPolicy(CopilotSetModelPolicyCommand(modelId, "enabled"))
                    // Waits up to 10 seconds (10 * 1000 = 10000 ms) on a pooled thread.
                    val enableModelResponse = enableModelPromise
                        .blockingGet(10.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())
                    ApplicationManager.getApplication().invokeLater {
                        // The promise state and the exact reply text must both match; any other
                        // reply shows a "retry later" error that has no link.
                        if (enableModelPromise.isSuccess() && enableModelResponse == "OK") {
                            enableButton.isVisible = false
                            retryOnModelPolicyGain()
                        } else {
                            enableButton.isEnabled = false
                            addErrorMessageLabel(
                                "An error occurred while enabling ${copilotModel?.modelName ?: "model"}. Please retry later."
                            )
                        }
                    }
                } catch (_: Throwable) {
                    // Any exception thrown above, such as the missing-ID one, ends here and adds
                    // an error row that opens COPILOT_SETTINGS when clicked.
                    ApplicationManager.getApplication().invokeLater {
                        enableButton.isEnabled = false
                        addErrorMessageLabel(
                            "Failed to enable ${copilotModel?.modelName ?: "model"}. Please enable it manually from [Copilot policies].",
                            COPILOT_SETTINGS
                        )
                    }
                }
            }
        }
    }

    private val messagePanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    private val titleLabel: JLabel

    private val messageLabel: JLabel

    init {
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        isOpaque = true

        copilotModel = fetchModel(modelName, modelProviderName)
        // Models in the "auto" family get no Enable button, which fits the "Model not supported"
        // title they get.
        enableButton.isVisible = copilotModel != null && copilotModel?.modelFamily != "auto"

        // labels are built once the model is known, their text depends on it
        titleLabel = JLabel("<html><body style='width: 100%'>${getTitleByModel(copilotModel)}</body></html>").apply {
            font = font.deriveFont(16f)
            foreground = Style.Colors.PRIMARY_TEXT
        }

        messageLabel = JLabel(getMessageByModel(copilotModel)).apply {
            addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // The link is worked out again on each click from the terms, and a click
                    // anywhere on the label opens it, not only a click on the anchor text.
                    BrowserUtil.browse(getLinkByModel(copilotModel))
                }
            })
            // With no model this label is hidden, so the default settings text from
            // getMessageByModel is never shown in that case.
            isVisible = copilotModel != null
            foreground = Style.Colors.SECONDARY_TEXT
        }

        // Rows 0 to 2 hold the title, the message and the button; addErrorMessageLabel uses row 3.
        messagePanel.add(
            titleLabel, GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                anchor = GridBagConstraints.WEST
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
                insets = JBUI.insetsBottom(8)
            }
        )
        messagePanel.add(
            messageLabel, GridBagConstraints().apply {
                gridx = 0
                gridy = 1
                anchor = GridBagConstraints.WEST
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
            }
        )
        messagePanel.add(
            enableButton, GridBagConstraints().apply {
                gridx = 0
                gridy = 2
                anchor = GridBagConstraints.WEST
            }
        )

        contentPanel.add(messagePanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            fill = GridBagConstraints.BOTH
        })
        add(contentPanel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            weightx = 1.0
            weighty = 1.0
            fill = GridBagConstraints.BOTH
        })
    }

    private fun addErrorMessageLabel(message: String, link: String? = null) {
        // This local panel hides the field of the same name, which is why the target container
        // below is written as this.messagePanel.
        val messagePanel = JPanel(GridBagLayout()).apply {
            add(JLabel(AllIcons.General.Error), leftConstraint())

            add(
                JLabel("<html><font color='#DB5C5C'>$message</font></html>").apply {
                    // The HTML has no anchor, so with a link the whole label is the click target;
                    // without one it is plain text.
                    if (link != null) {
                        // make the label clickable
                        addMouseListener(object : MouseAdapter() {
                            override fun mouseClicked(e: MouseEvent) {
                                BrowserUtil.browse(link)
                            }
                        })
                    }
                    border = BorderFactory.createEmptyBorder(0, 7, 0, 0)
                },
                rightConstraint()
            )

            border = Style.Borders.notificationBelowEmptyMessageBorder
        }
        this.messagePanel.add(
            messagePanel, GridBagConstraints().apply {
                gridx = 0
                gridy = 3
                anchor = GridBagConstraints.WEST
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
            }
        )
    }

    /**
     * The icon cell in column 0 keeps its natural width.
     */
    private fun leftConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.weightx = 0.0
        c.gridwidth = 1
        c.gridx = 0
        return c
    }

    /**
     * The text cell in column 1 takes all extra width and ends the row.
     */
    private fun rightConstraint(): GridBagConstraints {
        val c = GridBagConstraints()
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 1.0
        c.gridwidth = GridBagConstraints.REMAINDER
        c.gridx = 1
        return c
    }

    /**
     * Returns null when the name is missing, when any provider name is given, or when the lookup
     * throws; otherwise it asks the service by name.
     */
    private fun fetchModel(modelNameNullable: String?, modelProviderNameNullable: String?): CopilotModel? {
        return try {
            val modelName = modelNameNullable ?: return null
            if (modelProviderNameNullable != null) return null
            copilotModelService.getChatCopilotModelByModelName(modelName)
        } catch (_: Exception) {
            null
        }
    }

    private fun getTitleByModel(copilotModel: CopilotModel?): String {
        // A null model and the "auto" family share the generic title; a model named X gives
        // "Enable X for all clients".
        return if (copilotModel == null || copilotModel.modelFamily == "auto") {
            "Model not supported"
        } else {
            "Enable ${copilotModel.modelName} for all clients"
        }
    }

    /**
     * Splits markdown-style terms into text and a link. For example, "Read [terms](u)" gives the
     * lead-in "Read ", the label "terms" and the URL "u", which render as an anchor showing
     * "[terms]".
     */
    private fun getMessageByModel(copilotModel: CopilotModel?): String {
        val modelTerms = copilotModel?.modelPolicy?.terms

        if (modelTerms != null) {
            // substringBefore returns the whole string when there is no "[", so the lead-in is
            // then all of the terms.
            val message = modelTerms.substringBefore("[")

            val linkLabel = modelTerms.substringAfter("[", "").substringBefore("]")
            // The URL comes from the first "(" anywhere in the terms, not just from one that
            // follows "]".
            val link = modelTerms.substringAfter("(", "").substringBefore(")")

            // A missing "[" or "(" gives an empty label or URL. An empty label or URL, as in
            // "[]()", falls back to the raw terms.
            return if (linkLabel.isNotEmpty() && link.isNotEmpty()) {
                "<html><body style='width: 100%'>$message <a href='$link'>[$linkLabel]</a></body></html>"
            } else {
                "<html><body style='width: 100%'>$modelTerms</body></html>"
            }
        }

        // Used only when there are no policy terms, which for a shown label means a model that was
        // found but has no terms.
        return "<html><body style='width: 100%'>The model is not supported. Please enable it first in <a href='" + COPILOT_SETTINGS + "'>[GitHub Copilot settings]</a></body></html>."
    }

    /**
     * Returns the first non-greedy parenthesised text, so "Read [terms](u)" gives "u"; with no
     * terms or no parentheses it returns the settings page.
     */
    private fun getLinkByModel(copilotModel: CopilotModel?): String {
        val modelTerms = copilotModel?.modelPolicy?.terms
        val pattern = Pattern.compile("\\((.*?)\\)")
        val matcher = pattern.matcher(modelTerms ?: "")

        return if (matcher.find()) {
            // After a successful find, group 1 exists because the pattern has one capturing group.
            matcher.group(1)!!
        } else {
            COPILOT_SETTINGS
        }
    }

    companion object {
        /**
         * Used by the default message, by the manual-enable error link and as the fallback in
         * getLinkByModel.
         */
        const val COPILOT_SETTINGS = "https://github.com/settings/copilot"
    }
}
