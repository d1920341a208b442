/*
 * Renders a bordered confirmation block: HTML built from message parts (escaped text and action
 * links) in a read-only text pane, above Continue and Cancel buttons. Clicked links are matched by
 * href against ActionLinkType names and open the chat settings dialog. Continue publishes
 * onContinue on the message bus from the panel's data context. Both buttons then call onSubmit and
 * detach the panel from its parent.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.message.MessageContent.ActionLinkType
import com.github.cyvotia.agent.message.MessageContent.MessagePart
import com.github.cyvotia.agent.session.listener.ContinuationListener
import com.github.cyvotia.settings.chat.ChatConfigurable
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ide.DataManager
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.ui.ClientProperty
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.Color
import java.awt.Cursor
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.event.HyperlinkEvent
import javax.swing.text.html.HTMLEditorKit
import javax.swing.text.html.StyleSheet

/**
 * Panel class that renders continue message with buttons.
 */
class ContinueConfirmationPanel(
    private val project: Project,
    private val messageParts: List<MessagePart>,
    private val onSubmit: (JComponent) -> Unit = {}
) : JPanel(GridBagLayout()) {

    private val messagePanel: JComponent = createMessagePanel()

    /**
     * Panel containing the buttons below the message.
     */
    val buttonPanel = JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
        isOpaque = false
        // FlowLayout also puts its 8-pixel gap before the first button, and the -8 left inset
        // cancels it so the buttons line up with the message text.
        border = BorderFactory.createEmptyBorder(0, -8, 0, 0)

        add(JButton("Continue").apply {
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // This runs while the panel is still attached, since the data context comes from
                // the panel. If no bus is found, nothing is published, but submission and removal
                // still happen.
                getMessageBus()?.syncPublisher(ContinuationListener.TOPIC)?.onContinue()
                // Inside apply, this is the button, so the callback receives the pressed button
                // rather than the panel.
                onSubmit(this)
                // With no parent nothing is removed; otherwise the parent is laid out again and
                // repainted.
                this@ContinueConfirmationPanel.parent?.apply { remove(this@ContinueConfirmationPanel); revalidate(); repaint() }
            }
        })

        add(JButton("Cancel").apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addActionListener {
                // Cancel publishes nothing, yet still reports submission, so the caller treats
                // either choice as answered.
                onSubmit(this)
                this@ContinueConfirmationPanel.parent?.apply { remove(this@ContinueConfirmationPanel); revalidate(); repaint() }
            }
        })
    }

    init {
        isOpaque = false

        val padding = BorderFactory.createEmptyBorder(12, 12, 12, 12)
        val roundedLine = RoundLineBorder(Style.Colors.CodeBlock.border, 1, true, 4)
        // Padding is the outer border, so the 12-pixel margin sits outside the rounded line.
        border = BorderFactory.createCompoundBorder(padding, roundedLine)

        // Both rows sit in column 0, stretch to the full width and share vertical space equally.
        val gbc = GridBagConstraints().apply {
            gridx = 0
            fill = GridBagConstraints.BOTH
            weightx = 1.0
            weighty = 1.0
            gridy = 0
            insets = JBUI.insets(8, 8, 0, 8)
        }
        add(messagePanel, gbc)
        gbc.gridy = 1
        // The message row has no bottom inset, so the 8-pixel gap above the buttons comes from
        // this inset.
        gbc.insets = JBUI.insets(8)
        add(buttonPanel, gbc)
    }

    /**
     * Creates the message panel that displays the message with support for embedded links using JTextPane.
     */
    private fun createMessagePanel(): JComponent {
        val htmlContent = buildHtmlContent()
        val styledKit = createStyledHtmlEditorKit()

        val textPane = JTextPane().apply {
            contentType = "text/html"
            // Set after contentType, which installs a plain kit, and before text, so the HTML is
            // parsed with the themed stylesheet.
            editorKit = styledKit
            text = htmlContent
            // Hyperlink events only fire while the pane is not editable.
            isEditable = false
            isOpaque = false
            isFocusable = false
            background = UIUtil.getPanelBackground()
            font = UIUtil.getLabelFont()
        }

        textPane.addHyperlinkListener(::handleHyperlinkEvent)

        return textPane
    }

    /**
     * Builds HTML content from message parts with proper escaping and styling.
     */
    private fun buildHtmlContent(): String = buildString {
        append("<html><body style='margin: 0; padding: 0;'>")
        messageParts.forEach { part ->
            when (part) {
                is MessagePart.Text -> appendEscapedText(part.text)
                is MessagePart.ActionLink -> appendActionLink(part)
            }
        }
        append("</body></html>")
    }

    // Escaping runs before newline replacement so the inserted <br/> tags are not escaped. For
    // example, "a<b\nc" becomes "a&lt;b<br/>c".
    private fun StringBuilder.appendEscapedText(text: String) = append(escapeHtml(text).replace("\n", "<br/>"))

    // The href is the enum constant's name, so parseActionType can turn it back into the constant;
    // OpenSettingsCopilotChat yields <a href='OpenSettingsCopilotChat'>.
    private fun StringBuilder.appendActionLink(link: MessagePart.ActionLink) =
        append("<a href='${link.action.name}'>${escapeHtml(link.text)}</a>")

    // Ampersands are replaced first so later entities are not escaped again: "<" becomes "&lt;",
    // not "&amp;lt;".
    private fun escapeHtml(text: String) =
        text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Creates a styled HTMLEditorKit with dynamic IDE theme colors.
     */
    private fun createStyledHtmlEditorKit(): HTMLEditorKit {
        val labelFont = UIUtil.getLabelFont()
        val textColor = UIUtil.getLabelForeground()
        val linkColor = JBUI.CurrentTheme.Link.Foreground.ENABLED

        return HTMLEditorKit().apply {
            styleSheet = StyleSheet().apply {
                addRule(
                    "body { font-family: ${labelFont.family}; font-size: ${labelFont.size}pt; color: ${textColor.toRgb()}; }"
                )
                addRule("a { color: ${linkColor.toRgb()}; text-decoration: none; }")
                addRule("a:hover { text-decoration: underline; }")
            }
        }
    }

    // Alpha is dropped; Color(255, 0, 0) becomes "rgb(255, 0, 0)".
    private fun Color.toRgb() = "rgb($red, $green, $blue)"

    /**
     * Handles hyperlink events from the text pane.
     */
    private fun handleHyperlinkEvent(event: HyperlinkEvent) {
        if (event.eventType != HyperlinkEvent.EventType.ACTIVATED) return

        // Hrefs that name no ActionLinkType are ignored.
        val actionType = parseActionType(event.description) ?: return
        handleActionLink(actionType)
    }

    /**
     * Parses the action type from the hyperlink description.
     */
    private fun parseActionType(description: String): ActionLinkType? {
        return try {
            ActionLinkType.valueOf(description)
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    // As an expression body, this when must be exhaustive, so a new ActionLinkType constant needs
    // a branch here.
    private fun handleActionLink(action: ActionLinkType) = when (action) {
        ActionLinkType.OpenSettingsCopilotChat ->
            ShowSettingsUtil.getInstance().showSettingsDialog(project, ChatConfigurable::class.java)
    }

    // Returns null when the data context holds no MESSAGE_BUS, and the Continue listener then
    // skips the publish.
    private fun getMessageBus() =
        DataManager.getInstance().getDataContext(this).getData(CopilotAgentDataKeys.MESSAGE_BUS)
}
