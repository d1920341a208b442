/*
 * Builds the inline chat's input row: an icon, the growing text area, and a sub-panel with the
 * model picker and send/stop buttons, all in one GridBagLayout row. Sending goes through
 * ChatInputController. Its onSubmit callback builds a query and a response message, puts a
 * response component into the inline chat, locks the session and runs the request with a display
 * handler and a code-edit handler. Text changes refresh the prompt template popup and, while the
 * session is unlocked, the send button. The last submitted text is kept so a retry can send it
 * again.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.input.ChatInputController
import com.github.cyvotia.chat.input.ModelPickPanel
import com.github.cyvotia.chat.input.ModelScope
import com.github.cyvotia.chat.input.SendStopActionButtonPanel
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.github.cyvotia.chat.message.RetryMessage
import com.github.cyvotia.chat.models.CopilotModelService
import com.github.cyvotia.chat.session.CodeEditProgressHandler
import com.github.cyvotia.chat.session.CopilotMessageComponentProgressHandler
import com.github.cyvotia.chat.session.EphemeralChatSessionController
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.observable.util.whenTextChanged
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel

class InlineChatInputPanel(
    val inlineChatComponent: InlineChatComponent,
    val editor: Editor,
    private val log: Logger = GitHubLogger(InlineChatInputPanel::class.java)) : JPanel(GridBagLayout()) {
    val inputComponent: InlineChatInputComponent
    /**
     * Stays null until the first submit; retryMessage does nothing while it is null.
     */
    private var lastUserMessage: String? = null
    private val promptTemplatePopupController: PromptTemplatePopupController
    val buttonPanel: SendStopActionButtonPanel
    val chatSessionController: EphemeralChatSessionController

    private val modelPickPanel: ModelPickPanel
    private val chatInputController: ChatInputController
    private val modelPickConstraints: GridBagConstraints
    private val sendButtonConstraints: GridBagConstraints
    private val northEastPanel: JPanel
    private val iconConstraints: GridBagConstraints
    private val inputConstraints: GridBagConstraints
    private val northEastPanelConstraints: GridBagConstraints

    init {
        // Passing this is fine because the Escape action reads inlineChatComponent only when it
        // fires.
        inputComponent = InlineChatInputComponent(this)
        promptTemplatePopupController = PromptTemplatePopupController(
            inputComponent,
            listOf(PromptTemplateScope.Inline)
        )
        // These lambdas use chatInputController, which is assigned further down; they run only on
        // a click, after init has finished.
        buttonPanel = SendStopActionButtonPanel(
            onSend = {
                chatInputController.submit()
            },
            onStop = {
                chatInputController.stop()
            }
        ).apply {
            border = BorderFactory.createEmptyBorder(8, 0, 8, 8)
        }
        chatSessionController = EphemeralChatSessionController(this)
        modelPickPanel = ModelPickPanel(CopilotModelService(), null, scope = ModelScope.INLINE)
        chatInputController = ChatInputController(
            inputComponent,
            chatSessionController,
            promptTemplatePopupController,
            ignoredSkillsProvider = { emptyList() },
            onSubmit = { content, skills ->
                lastUserMessage = content
                val queryMessage = ChatMessage(
                    type = ChatMessageType.QUERY,
                    content = content,
                    rawContent = content,
                    ignoredSkills = skills,
                    model = modelPickPanel.selectedModel()
                )

                val responseMessage = ChatMessage(
                    type = ChatMessageType.RESPONSE,
                    user = Users.copilotUser,
                    model = modelPickPanel.selectedModel())

                val messageComponent = CopilotMessageComponent(
                    chatMessage = responseMessage,
                    retryMessage = RetryMessage { retryMessage() },
                    conversationService = chatSessionController.conversationService,
                    project = editor.project!!,
                    first = true,
                    last = true,
                )

                inlineChatComponent.setContent(messageComponent)
                chatSessionController.lockSession()
                chatSessionController.executeRequest(
                    queryMessage,
                    listOf(
                        CopilotMessageComponentProgressHandler(
                            messageComponent,
                            chatSessionController
                        ),
                        CodeEditProgressHandler(messageComponent, editor)
                    )
                )
            }
        )
        // The picker sits in column 0 and the buttons in column 1 of the sub-panel, both at
        // natural size and pushed east.
        modelPickConstraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
        }
        sendButtonConstraints = GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
        }
        northEastPanel = JPanel(GridBagLayout()).apply {
            isOpaque = false
            add(modelPickPanel, modelPickConstraints)
            add(buttonPanel, sendButtonConstraints)
        }
        iconConstraints = GridBagConstraints().apply {
            gridx = 0
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.NORTHEAST
        }
        // Only the input column has weightx, so it takes all extra width while the icon and button
        // columns keep their preferred size.
        inputConstraints = GridBagConstraints().apply {
            gridx = 1
            gridy = 0
            fill = GridBagConstraints.HORIZONTAL
            anchor = GridBagConstraints.CENTER
            weightx = 1.0
        }
        northEastPanelConstraints = GridBagConstraints().apply {
            gridx = 2
            gridy = 0
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.NORTHEAST
        }

        isOpaque = false
        val icon = JLabel(CopilotIcons.COPILOT).apply {
            border = BorderFactory.createEmptyBorder(11, 8, 11, 0)
        }
        add(icon, iconConstraints)
        add(inputComponent, inputConstraints)
        add(northEastPanel, northEastPanelConstraints)

        // Runs on every document change, including the programmatic text set in retryMessage.
        inputComponent.document.whenTextChanged {
            promptTemplatePopupController.updateState(inputComponent.text)
            if (chatSessionController.isUnlocked(chatSessionController.session)) {
                // The lambda reports whether the input holds any text, evaluated when the button
                // panel asks.
                buttonPanel.showSendButton {
                    inputComponent.text.isNotEmpty()
                }
            }
        }
    }

    /**
     * Resends the last query through the same submit path: focus moves to the editor, the saved
     * text is put back in the input, and the controller submits it. Any exception is only logged
     * as a warning.
     */
    private fun retryMessage() {
        try {
            lastUserMessage?.let {
                editor.contentComponent.requestFocusInWindow()
                inputComponent.text = it
                chatInputController.submit()
            }
        } catch (e : Exception) {
            log.warn("Failed to retry message", e)
        }
    }
}
