/*
 * Shows a rounded notification card saying a chat model is not enabled, with the model's policy
 * terms and, for models outside the "auto" family, an Enable button. The model is looked up once,
 * at construction, from its name. The title, message, click link and button visibility are all
 * derived from that single CopilotModel, which may be null. Pressing Enable disables the button
 * and sends a set-model-policy command from a pooled thread, waiting up to 10 seconds for the
 * reply. It then returns to the UI thread and either hides the button on an "OK" reply or appends
 * an error row below the message.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.agent.edit.conversation.agent.CopilotAgentConversationClient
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
 * modelName and modelProviderName are used only by fetchModel. A non-null provider name sends the
 * card down the no-model path.
 */
class ModelPolicyNotificationComponentForEdits(modelName: String?, modelProviderName: String?) :
    JPanel(GridBagLayout()) {
    private val conversationClient = CopilotAgentConversationClient()

    private val copilotModelService = CopilotModelService()

    /**
     * Kotlin runs property initialisers in declaration order. This one must come after
     * copilotModelService, which fetchModel uses, and before the labels, whose initialisers read
     * copilotModel.
     */
    private var copilotModel: CopilotModel? = fetchModel(modelName, modelProviderName)

    /**
     * Paints its own rounded background, with a 16 px arc, in the user-message colour. isOpaque is
     * false, so the parent shows through at the corners.
     */
    private val contentPanel = object : JPanel(GridBagLayout()) {
        override fun paintComponent(g: Graphics) {
            // Painting happens on a copy of the Graphics, so the antialiasing hint and fill colour
            // do not carry over to child painting. The copy is disposed afterwards.
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = Style.Colors.Message.userMessageBackground
            g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), 16f, 16f))
            g2.dispose()
        }
    }.apply {
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)
    }

    private val enableButton = JButton("Enable").apply {
        // Flags the button as the default-styled button for the Darcula button UI.
        ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
        isOpaque = false
    }

    private val messagePanel = JPanel(GridBagLayout()).apply {
        isOpaque = false
    }

    /**
     * Wrapping the title in HTML with a 100% body width lets the JLabel wrap the text to the
     * available width.
     */
    private val titleLabel = JLabel("<html><body style='width: 100%'>${getTitleByModel(copilotModel)}</body></html>").apply {
        font = font.deriveFont(16f)
        foreground = Style.Colors.PRIMARY_TEXT
    }

    private val messageLabel = JLabel(getMessageByModel(copilotModel)).apply {
        // The listener covers the whole label, so a click anywhere on it opens the URL. The URL is
        // recomputed by getLinkByModel from copilotModel on each click.
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                BrowserUtil.browse(getLinkByModel(copilotModel))
            }
        })
        // With no model the label is hidden, leaving only the "Model not supported" title on the
        // card.
        isVisible = copilotModel != null
        foreground = Style.Colors.SECONDARY_TEXT
    }

    init {
        border = BorderFactory.createEmptyBorder(8, 16, 8, 16)
        isOpaque = true

        enableButton.addActionListener {
            // Disabled right away, so further clicks cannot send another command while this one is
            // pending.
            enableButton.isEnabled = false
            // The blocking wait runs on a pooled thread to keep the event thread free. All Swing
            // changes are posted back with invokeLater.
            ApplicationManager.getApplication().executeOnPooledThread {
                try {
                    // A null model throws here and falls into the catch block, which shows the
                    // manual-enable message.
                    val modelId = copilotModel?.id ?: error("Copilot model ID is not available")
                    val promise = conversationClient.setModelPolicy(CopilotSetModelPolicyCommand(modelId, "enabled"))
                    // The wait blocks a pooled thread for up to 10 seconds, converted to 10000 ms.
                    val response: String? = promise.blockingGet(10.toDuration(DurationUnit.SECONDS).inWholeMilliseconds.toInt())
                    ApplicationManager.getApplication().invokeLater {
                        // Success needs both a successful promise and the exact reply "OK". Any
                        // other reply shows the retry message instead.
                        if (promise.isSuccess() && response == "OK" ) {
                            enableButton.isVisible = false
                        } else {
                            // After a failure the button stays disabled, so this card cannot
                            // resend the command.
                            enableButton.isEnabled = false
                            val modelName = copilotModel?.modelName ?: "model"
                            addErrorMessageLabel("An error occurred while enabling $modelName. Please retry later.")
                        }
                    }
                } catch (_: Throwable) {
                    ApplicationManager.getApplication().invokeLater {
                        enableButton.isEnabled = false
                        val modelName = copilotModel?.modelName ?: "model"
                        addErrorMessageLabel("Failed to enable $modelName. Please enable it manually from [Copilot policies].", COPILOT_SETTINGS)
                    }
                }
            }
        }

        // Visible only for a found model whose family is not "auto". A null model and family
        // "auto" both give false.
        enableButton.isVisible = copilotModel?.let { it.modelFamily != "auto" } ?: false

        // Rows in messagePanel are the title at gridy 0, the terms at 1 and the button at 2.
        // addErrorMessageLabel puts error rows at 3.
        messagePanel.add(titleLabel, GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
            insets = JBUI.insetsBottom(8)
        })

        messagePanel.add(messageLabel, GridBagConstraints().apply {
            gridx = 0
            gridy = 1
            anchor = GridBagConstraints.WEST
            fill = GridBagConstraints.HORIZONTAL
            weightx = 1.0
        })

        messagePanel.add(enableButton, GridBagConstraints().apply {
            gridx = 0
            gridy = 2
            anchor = GridBagConstraints.WEST
        })

        contentPanel.add(
            messagePanel,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                weightx = 1.0
                fill = GridBagConstraints.BOTH
            },
        )

        // The outer 8/16 px border insets the rounded card. Weights of 1.0 let the card take all
        // extra space.
        add(
            contentPanel,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                weightx = 1.0
                weighty = 1.0
                fill = GridBagConstraints.BOTH
            },
        )
    }

    /**
     * Builds a row of an error icon plus red HTML text. When a link is given, a click anywhere on
     * the text opens it. Both callers run it inside invokeLater, so it executes on the event
     * thread.
     */
    private fun addErrorMessageLabel(error: String, link: String? = null) {
        val panel = JPanel(GridBagLayout()).apply {
            add(JLabel(AllIcons.General.Error), leftConstraint())
            add(
                JLabel("<html><font color='#DB5C5C'>$error</font></html>").apply {
                    link?.let {
                        addMouseListener(object : MouseAdapter() {
                            override fun mouseClicked(e: MouseEvent) {
                                BrowserUtil.browse(it)
                            }
                        })
                    }
                    border = BorderFactory.createEmptyBorder(0, 7, 0, 0)
                },
                rightConstraint(),
            )
            border = Style.Borders.notificationBelowEmptyMessageBorder
        }
        messagePanel.add(
            panel,
            GridBagConstraints().apply {
                gridx = 0
                gridy = 3
                anchor = GridBagConstraints.WEST
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
            },
        )
    }

    /**
     * The icon column gets no share of extra width.
     */
    private fun leftConstraint() = GridBagConstraints().apply {
        weightx = 0.0
        gridwidth = 1
        gridx = 0
    }

    /**
     * The text column spans the rest of the row and takes all extra width.
     */
    private fun rightConstraint() = GridBagConstraints().apply {
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        gridwidth = GridBagConstraints.REMAINDER
        gridx = 1
    }

    /**
     * Returns null without any lookup when the name is missing or a provider name is given. Lookup
     * exceptions also become null, so the card falls back to its unsupported-model text.
     */
    private fun fetchModel(modelName: String?, modelProviderName: String?): CopilotModel? = try {
        if (modelName == null || modelProviderName != null)
            null
        else
            copilotModelService.getChatCopilotModelByModelName(modelName)
    } catch (e: Exception) {
        null
    }

    private fun getTitleByModel(model: CopilotModel?): String {
        // A model in the "auto" family gets the same title as a missing model, consistent with its
        // Enable button being hidden.
        return if (model == null || model.modelFamily == "auto") {
            "Model not supported"
        } else {
            "Enable ${model.modelName} for all clients"
        }
    }

    // Terms carry a markdown-style "[text](url)" link, rendered here as an HTML anchor.
    private fun getMessageByModel(model: CopilotModel?): String {
        // For example, terms "Read [policy](u)" give text "Read ", linkText "policy" and url "u".
        // If either the bracket part or the parenthesis part is empty, the raw terms are shown
        // instead.
        return model?.modelPolicy?.terms?.let { terms ->
            val text = terms.substringBefore("[")
            val linkText = terms.substringAfter("[", "").substringBefore("]")
            val url = terms.substringAfter("(", "").substringBefore(")")
            if (linkText.isNotEmpty() && url.isNotEmpty()) {
                "<html><body style='width: 100%'>$text <a href='$url'>[$linkText]</a></body></html>"
            } else {
                "<html><body style='width: 100%'>$terms</body></html>"
            }
        } ?: "<html><body style='width: 100%'>The model is not supported. Please enable it first in <a href='$COPILOT_SETTINGS'>[GitHub Copilot settings]</a></body></html>."
    }

    /**
     * Takes the first non-greedy "(...)" group in the terms as the URL, so "Read [policy](u)"
     * yields "u". With no terms or no parentheses, it returns the Copilot settings page.
     */
    private fun getLinkByModel(model: CopilotModel?): String {
        val terms: String = model?.modelPolicy?.terms ?: ""
        val pattern = Pattern.compile("\\((.*?)\\)")
        val matcher = pattern.matcher(terms)
        return if (matcher.find()) {
            matcher.group(1)
        } else {
            COPILOT_SETTINGS
        }
    }

    companion object {
        /**
         * Fallback link for the message click target, the no-terms message and the manual-enable
         * error row.
         */
        const val COPILOT_SETTINGS = "https://github.com/settings/copilot"
    }
}
