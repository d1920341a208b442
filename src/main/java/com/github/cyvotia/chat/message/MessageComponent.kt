/*
 * Renders one chat message as a Swing panel with three parts: a header row holding the avatar, the
 * name and optional action buttons; a body that streams markdown into HTML and code-block
 * components; and a footer for references and code citations. The constructor lays out the panels
 * and then fills the body according to the stored message status. After that, streaming text
 * arrives through updateContent, which appends to chatMessage.content, re-parses the whole text,
 * and then either refreshes the last component or inserts new ones. noMoreUpdates closes the
 * stream by enabling code-block controls and trimming margins. Confirmations and notifications go
 * into a strip above the body that is created on first use, and theme changes re-render every HTML
 * block.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.asInput
import com.github.cyvotia.chat.agent.avatar
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.formatting.Markdown.MarkdownPartial
import com.github.cyvotia.chat.formatting.Markdown.MarkdownType
import com.github.cyvotia.chat.input.UserMessageListener
import com.github.cyvotia.chat.message.auth.RemoteAgentAuthPanel
import com.github.cyvotia.chat.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.ChatReferencesListPanel
import com.github.cyvotia.chat.panels.CodeCitationPanel
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.opaque
import com.github.cyvotia.ui.component.update
import com.github.cyvotia.ui.component.RoundEmptyBorder
import com.github.cyvotia.util.MessageUtils
import com.intellij.ide.ui.LafManager
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.util.preferredWidth
import com.intellij.util.application

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.Locale

import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.FocusManager
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.OverlayLayout
import javax.swing.SwingConstants
import javax.swing.plaf.FontUIResource

import org.jdesktop.swingx.VerticalLayout

/**
 * [MessageComponent] shows messages from both the user and the GitHub Copilot
 * assistance in the chat interface.
 *
 * If a message from AI contains code, the code is shown in a separate panel
 * (through [CodeBlockContainer]).
 */
@Suppress("LeakingThis")
open class MessageComponent(
    val chatMessage: ChatMessage,
    val conversationService: ConversationService,
    val project: Project,
    first: Boolean = false,
    val isPanelView: Boolean = true,
    separatorColor: JBColor = Style.Colors.separators,
    protected val log: Logger = GitHubLogger(MessageComponent::class.java),
    locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(CopilotApplicationSettings.settings().chatNaturalLanguage)
) : JPanel(), UpdatableComponent {

    /**
     * Captured once at construction, so every HTML block created later in insertNewComponents uses
     * this locale, even if the chat language setting changes afterwards.
     */
    private val contentLocale: Locale = locale

    /**
     * Invoked by retry(). It starts as an action with an empty body and does nothing until the
     * property is reassigned.
     */
    protected var retryMessageAction = RetryMessage {}

    /**
     * Action-button column of the header row. It starts as an empty transparent panel and is
     * replaced by replaceActionPanels. setUnexpectedError and setAuthorizationRequired remove
     * whichever panel is current at the time.
     */
    protected var combinedActionPanel: JComponent = opaque(JPanel(), false)
    /**
     * Root of everything shown: header at NORTH, message body at CENTER and tips at SOUTH. It is
     * the only child added directly to this component.
     */
    private val contentPanel: JComponent = opaque(JPanel(BorderLayout()), false)
    private val userPanel: JPanel
    private val userPanelConstraints: GridBagConstraints

    /**
     * Three-column GridBag header: user info on the west in column 0, an empty filler in column 1,
     * and the action panel on the east in column 2. Its preferred width also sets the width
     * reported by getPreferredSize.
     */
    private val topLinePanel: JPanel
    private val emptyPanelConstraints: GridBagConstraints
    private val combinedActionPanelConstraints: GridBagConstraints

    /**
     * Built from the message's stored steps and hidden at first. When the first text chunk
     * arrives, updateContent makes it collapsible and collapses it.
     */
    val stepPanel: StepPanelComponent

    /**
     * Receives one component per markdown partial, plus the message's action panel when one is
     * set. diffContent compares its child count with the partial count to decide what to insert.
     */
    private var messageContentPanel: MessageContentPanel
    /**
     * Footer list filled by setReferences and setCodeCitations through addToTipsPanel.
     */
    private val tipsPanel: JPanel

    /**
     * Body wrapper: markdown components sit at CENTER. A vertical strip at NORTH is added only
     * when the first notification or confirmation arrives.
     */
    protected var messageCenterContent: JPanel
    protected val messagePanel: JPanel

    /**
     * Preferred width follows the header row rather than the body; height comes from the regular
     * layout computation.
     */
    override fun getPreferredSize(): Dimension = Dimension(topLinePanel.preferredWidth, super.getPreferredSize().height)

    init {
        // Create user panel
        userPanel = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            // Header content is built only when the message has a user; otherwise the user panel
            // stays empty.
            chatMessage.user?.also { u ->
                val agentAvatar = chatMessage.agent?.avatar
                // For responses with an agent avatar, the user icon and the agent's small avatar
                // are stacked in an OverlayLayout, and their alignmentX values (0.9 and 0.0)
                // offset them horizontally. Other messages show the user icon alone with a
                // top-aligned round border.
                val avatarComponent = if (chatMessage.type.isResponse && agentAvatar != null) {
                    JPanel().apply {
                        layout = OverlayLayout(this)
                        val userIcon = u.icon.also {
                            it.border = RoundEmptyBorder(Style.Colors.separators, u.icon.icon.iconWidth, 1, 1, 1, 1, SwingConstants.CENTER)
                            it.alignmentX = 0.9f
                        }
                        JLabel(agentAvatar.small).also {
                            it.border = RoundEmptyBorder(Style.Colors.separators, agentAvatar.small.iconWidth, 1, 1, 0, 1, SwingConstants.TOP)
                            it.alignmentX = 0.0f
                        }.also { add(it) }
                        add(userIcon)
                    }
                } else {
                    u.icon.also {
                        it.border = RoundEmptyBorder(Style.Colors.separators, u.icon.icon.iconWidth, 1, 1, 1, 1, SwingConstants.TOP)
                    }
                }
                add(avatarComponent)
                add(JLabel(u.name).also { label ->
                    label.border = Style.Borders.userNameBorder
                    label.font = FontUIResource(label.font.name, Font.BOLD, label.font.size)
                    // Bold is re-applied every time the label is resized, so a font later set on
                    // the label becomes bold again.
                    label.addComponentListener(object : ComponentAdapter() {
                        override fun componentResized(e: ComponentEvent) {
                            label.font = FontUIResource(label.font.name, Font.BOLD, label.font.size)
                        }
                    })
                })

                // Responses from an agent get a secondary-text label naming the agent in its input
                // form.
                if (chatMessage.type.isResponse && chatMessage.agent != null) {
                    JLabel("used ${chatMessage.agent!!.asInput}").also { label ->
                        label.border = Style.Borders.userNameBorder
                        label.foreground = Style.Colors.SECONDARY_TEXT
                    }.also { add(it) }
                }

                // A message with no text but with a confirmation response is the answer sent by
                // confirm(). Its header shows the chosen state, such as accepted or dismissed.
                if (chatMessage.content == "" && chatMessage.confirmationResponse != null) {
                    JLabel("${chatMessage.confirmationResponse!!.state} confirmation").also { label ->
                        label.border = Style.Borders.userNameBorder
                        label.foreground = Style.Colors.SECONDARY_TEXT
                    }.also { add(it) }
                }
            }
        }

        // All three columns have weightx 1.0, so they share spare width. With anchors WEST and
        // EAST, the user info stays at the left edge and the actions at the right.
        userPanelConstraints = GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.WEST
            weightx = 1.0
            gridwidth = 1
            gridx = 0
            gridy = 0
            ipadx = 5
        }

        topLinePanel = JPanel(GridBagLayout()).apply {
            add(userPanel, userPanelConstraints)
            border = Style.Borders.messageHeaderBorder
            isOpaque = false
        }

        emptyPanelConstraints = GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
            weightx = 1.0
            gridwidth = 1
            gridx = 1
            gridy = 0
        }

        combinedActionPanelConstraints = GridBagConstraints().apply {
            fill = GridBagConstraints.NONE
            anchor = GridBagConstraints.EAST
            weightx = 1.0
            gridwidth = 1
            gridx = 2
            gridy = 0
            ipadx = 5
        }

        // The panel gets its own mutable list built from the step map's values.
        stepPanel = StepPanelComponent(chatMessage.steps.values.toMutableList())
        stepPanel.isVisible = false

        messageContentPanel = MessageContentPanel()

        tipsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isVisible = true
        }

        val messageContainer = this
        messageCenterContent = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(messageContentPanel, BorderLayout.CENTER)
        }
        messagePanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(stepPanel, BorderLayout.NORTH)
            add(messageCenterContent, BorderLayout.CENTER)
        }
        messageContainer.layout = BorderLayout()

        // The initial body depends on the stored status. OK renders the saved markdown. ERROR
        // shows the error with its code and reason. FILTERED replaces the body with a notice.
        // CANCELLED renders the saved text followed by a cancelled notice.
        when (chatMessage.status) {
            ChatMessageStatus.OK -> setOk(chatMessage)
            ChatMessageStatus.ERROR -> setError(chatMessage.content, chatMessage.errorCode, chatMessage.errorReason)
            ChatMessageStatus.FILTERED -> setFilter(chatMessage.content)
            ChatMessageStatus.CANCELLED -> setCancelled(chatMessage.content)
        }

        // Add panels
        JPanel().apply { isOpaque = false }.also { topLinePanel.add(it, emptyPanelConstraints) }
        contentPanel.add(topLinePanel, BorderLayout.NORTH)
        contentPanel.add(messagePanel, BorderLayout.CENTER)
        contentPanel.add(tipsPanel, BorderLayout.SOUTH)

        add(contentPanel)

        // A message carrying a confirmation response always gets the centered separator border.
        // Otherwise, non-panel views get no border, the first message in a panel gets the top
        // border, and later ones get a separator border in separatorColor.
        border = if (chatMessage.confirmationResponse != null) {
            Style.Borders.messageBorder(separatorColor, SwingConstants.CENTER)
        } else {
            if (!isPanelView) {
                BorderFactory.createEmptyBorder()
            } else {
                if (!first) {
                    Style.Borders.messageBorder(separatorColor)
                } else {
                    Style.Borders.topMessageBorder
                }
            }
        }

        // A stored confirmation request is shown as already answered. Stored notifications are
        // then added in order to the strip above the body.
        chatMessage.confirmationRequest?.let { addConfirmationDialog(it, answered = true) }
        chatMessage.notifications.forEach { addMessageNotification(it) }

        // The session is passed as the parent disposable, which ties the subscription's lifetime
        // to the session. On each look-and-feel change, every HTML block re-renders against the
        // current theme.
        application.messageBus.connect(conversationService.sessionController.session).subscribe(
            LafManagerListener.TOPIC,
            object : LafManagerListener {
                override fun lookAndFeelChanged(lafManager: LafManager) = refreshHtmlWithTheme()
            }
        )
    }

    /**
     * Wraps a ConfirmationPanel in a BorderLayout panel and appends it to the notification strip.
     * Approve and cancel both go through confirm, with the states accepted and dismissed. answered
     * defaults to false for live requests; the constructor passes true when showing a stored
     * request.
     */
    fun addConfirmationDialog(confirmationRequest: ConfirmationRequest, answered: Boolean = false) {
        JPanel().apply {
            layout = BorderLayout()

            val confirmationPanel = ConfirmationPanel(
                confirmationRequest,
                approve = {
                    confirm("accepted", confirmationRequest)
                },
                cancel = {
                    confirm("dismissed", confirmationRequest)
                },
                answered = answered
            )

            add(confirmationPanel, BorderLayout.CENTER)
        }.also { addMessageNotificationComponent(it) }
    }

    /**
     * Maps the notification's severity string to a NotificationStyle, then adds a panel with its
     * message to the strip above the body.
     */
    fun addMessageNotification(chatNotification: ChatNotification) {
        val severity = NotificationStyle.fromString(chatNotification.severity)
        val notificationPanel = MessageNotificationPanel(severity, chatNotification.message)
        addMessageNotificationComponent(notificationPanel)
    }

    /**
     * The strip is looked up at NORTH of messageCenterContent. On first use it is created with 8px
     * side insets and a 12px bottom inset, and later calls reuse it. Components stack vertically
     * in call order.
     */
    private fun addMessageNotificationComponent(component: JComponent) {
        val borderLayout = messageCenterContent.layout as BorderLayout
        val northComponent = borderLayout.getLayoutComponent(BorderLayout.NORTH) as JPanel? ?: run {
            JPanel(VerticalLayout())
                .apply { border = BorderFactory.createEmptyBorder(0, 8, 12, 8) }
                .also { messageCenterContent.add(it, BorderLayout.NORTH) }
        }

        // An 8px spacer label is inserted only when the previous entry is a
        // MessageNotificationPanel. For example, two notifications in a row get a gap, but a
        // notification placed after a confirmation wrapper does not.
        northComponent.components.lastOrNull()?.let { lastComponent ->
            if (lastComponent is MessageNotificationPanel) { // add vertical space
                JLabel()
                    .apply { border = BorderFactory.createEmptyBorder(8, 0, 0, 0) }
                    .also { northComponent.add(it) }
            }
        }
        northComponent.add(component)
    }

    /**
     * Answers a confirmation by sending an empty-text user message on the current session. The
     * message carries a ConfirmationResponse built from the request's agent slug, the given state
     * and the original confirmation, and passes null for the remaining arguments.
     */
    private fun confirm(state: String, confirmationRequest: ConfirmationRequest) {
        UserMessageListener.onUserMessage(
            "",
            conversationService.sessionController.session,
            null,
            ConfirmationResponse(confirmationRequest.agentSlug, state, confirmationRequest.confirmation),
            null,
            null
        )
    }

    /**
     * Generates a component that hosts the action buttons for a message.
     * If developer tools are enabled, the developer action panel is also shown.
     *
     * @param actionPanel The panel containing the action buttons
     * @param developerActionPanel The panel containing developer-specific
     * actions, if any
     */
    fun replaceActionPanels(actionPanel: JPanel = JPanel(), developerActionPanel: JPanel = JPanel()) {
        // Both panels are made transparent so the header background shows through.
        opaque(actionPanel, false)
        opaque(developerActionPanel, false)

        // Developer actions appear only when chat debug tools are on and the panel has children.
        // They sit to the left of the normal actions, separated by a 1px right rule and a 5px gap.
        JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply { isOpaque = false }.also { wrapper ->
            if (Configuration.isChatDebugToolsEnabled() && developerActionPanel.components.isNotEmpty()) {
                developerActionPanel.border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                    BorderFactory.createEmptyBorder(0, 0, 0, 5)
                )
                wrapper.add(developerActionPanel)
            }
            wrapper.add(actionPanel)
            // The wrapper becomes the new combinedActionPanel, so later removals target it, and it
            // is placed in header column 2.
            combinedActionPanel = wrapper
        }

        topLinePanel.add(combinedActionPanel, combinedActionPanelConstraints)
    }

    /**
     * Queued onto the application's event thread: it puts the header back at NORTH of
     * contentPanel, then re-lays out and repaints it.
     */
    fun forceRefreshTopPanel() {
        ApplicationManager.getApplication().invokeLater {
            contentPanel.add(topLinePanel, BorderLayout.NORTH)
            topLinePanel.revalidate()
            topLinePanel.repaint()
        }
    }

    /**
     * Hook for subclasses to update the action panel of the message.
     */
    open fun updateActions() {}

    /**
     * Renders markdown content as HTML and inserts new components into the
     * message content panel.
     *
     * * If the last message do not contains code markup, the content is rendered
     * as plain HTML; each new text update will override the previous one.
     * * If the last message contains code markup, the content is rendered
     * through a [CodeBlockContainer]; each new text update will be updated into the
     * last message code panel.
     */
    override fun updateContent(content: String) {
        // Runs only for the first chunk, while the stored content is still empty: the step list
        // becomes collapsible and is collapsed.
        if (chatMessage.content.isEmpty()) {
            stepPanel.makeCollapsible(true)
            stepPanel.hideContent()
        }
        // The new chunk's range is measured in the full text. For example, 10 stored characters
        // plus a 3-character chunk give 10..13, and only annotations overlapping that range are
        // passed on.
        val firstNewPosition = chatMessage.content.length
        chatMessage.content += content
        chatMessage.appendRawContent(content)
        val lastNewPosition = chatMessage.content.length
        val availableAnnotations = chatMessage.annotations.overlappingAnnotations(firstNewPosition, lastNewPosition)

        // The whole text is re-parsed each time instead of parsing the chunk alone, because a
        // chunk may extend the last partial and also begin new ones.
        val diffContentResult = diffContent()
        when (diffContentResult) {
            is DiffContentResult.Update -> updateLastComponent(diffContentResult.markdownPartial, availableAnnotations)
            is DiffContentResult.Insert -> insertNewComponents(diffContentResult.newPartials, diffContentResult.lastPartial, availableAnnotations)
            is DiffContentResult.NoUpdate -> {
                log.trace("No update needed")
            }
        }

        revalidate()
        repaint()
    }

    /**
     * If lastPartial is given, the current last component is refreshed first, because the same
     * chunk may have added text to it as well as created new partials. Each MARKDOWN partial
     * becomes an HtmlContentComponent whose HTML comes from a supplier, so refresh() can render it
     * again later. Each CODE_BLOCK partial becomes a CodeBlockContainer, which receives the given
     * annotations as banners when any exist.
     */
    fun insertNewComponents(newPartials: List<MarkdownPartial>, lastPartial: MarkdownPartial? = null, annotations: List<ChatAnnotation> = listOf()) {
        lastPartial?.let {
            updateLastComponent(it)
        }
        newPartials.forEach { partial ->
            val newComponent: JComponent = when (partial.type) {
                MarkdownType.MARKDOWN -> {
                    HtmlContentComponent({ ChatMarkdownTransformer.toHtml(partial.content) }, locale = contentLocale)
                }
                MarkdownType.CODE_BLOCK -> {
                    CodeBlockContainer(partial, project, partial.index, chatMessage, conversationService).also { codeBlockContainer ->
                        if (annotations.isNotEmpty()) {
                            codeBlockContainer.setCodeBlockBanners(annotations)
                        }
                    }
                }
            }

            messageContentPanel.add(newComponent)
            chatMessage.actionPanel?.let {
                messageContentPanel.add(it)
            }

            // Runs after each addition but acts only while the panel holds exactly one child. That
            // is the case when the message begins with a code block, and that block's top border
            // is dropped.
            removeTopMarginFromFirstCodeBlock()
        }
    }

    /**
     * Updates the last inserted component with the content of the given partial.
     */
    private fun updateLastComponent(markdownPartial: MarkdownPartial, annotations: List<ChatAnnotation> = listOf()) {
        // Does nothing when the panel is empty or the project is disposed. Otherwise, only the
        // last child is changed.
        if (messageContentPanel.components.isNotEmpty() && !project.isDisposed) {
            when (val lastComponent = messageContentPanel.components[messageContentPanel.components.size - 1]) {
                // change previous content
                is HtmlContentComponent -> {
                    // Swapping the supplier and calling refresh renders the whole partial again,
                    // so each update replaces the previous HTML rather than appending to it.
                    lastComponent.htmlSupplier = { ChatMarkdownTransformer.toHtml(markdownPartial.content) }
                    lastComponent.refresh()
                }

                is CodeBlockContainer -> {
                    // The editor text is replaced with the partial's full content. Banners are set
                    // only when annotations overlap the newly appended range.
                    lastComponent.codeBlockPanel.codeBlock.editorTextField.text = markdownPartial.content
                    lastComponent.codeBlockPanel.codeBlock.editorTextField.revalidate()
                    lastComponent.codeBlockPanel.codeBlock.editorTextField.repaint()
                    if (annotations.isNotEmpty()) {
                        lastComponent.setCodeBlockBanners(annotations)
                    }
                }
            }
        }
    }

    /**
     * Only HTML blocks re-render; code blocks are left as they are.
     */
    private fun refreshHtmlWithTheme() {
        messageContentPanel.components.forEach { component ->
            when (component) {
                is HtmlContentComponent -> component.refresh()
            }
        }
    }

    /**
     * Triggered on updates completion; enables the controls of the code blocks
     * and removes the margin of the last code block.
     */
    override fun noMoreUpdates() {
        // An empty chunk appends nothing but triggers one more diff, so the parse of the complete
        // text is applied before the controls are enabled.
        updateContent("")

        // Any code block whose control panel is still disabled has it enabled.
        messageContentPanel.components.forEach { component ->
            if (component is CodeBlockContainer &&
                !component.codeBlockPanel.controlPanel.isEnabled
            ) {
                component.codeBlockPanel.controlPanel.isEnabled = true
            }
        }
        removeMarginFromCodeBlock()

        update(this)
        onNoMoreUpdates()
    }

    /**
     * Called at the very end of noMoreUpdates, after content, controls and margins have been
     * settled; subclasses override it.
     */
    protected open fun onNoMoreUpdates() = Unit

    private fun removeTopMarginFromFirstCodeBlock() {
        if (messageContentPanel.components.size == 1) { // just one element
            when (val firstComponent = messageContentPanel.components[0]) {
                is CodeBlockContainer -> firstComponent.noTopBorder()
            }
        }
    }

    /**
     * Acts only when the last child is a code block. A block that still has
     * codeBlockOuterBorderFirst loses both vertical borders; any other block loses only its bottom
     * border.
     */
    private fun removeMarginFromCodeBlock() {
        if (messageContentPanel.components.isNotEmpty()) {
            val lastComponent = messageContentPanel.components.last()
            when (lastComponent) {
                is CodeBlockContainer -> {
                    if (lastComponent.border == Style.Borders.codeBlockOuterBorderFirst) {
                        lastComponent.noVerticalBorders()
                    } else {
                        lastComponent.noBottomBorder()
                    }
                }
            }
        }
    }

    private fun setOk(message: ChatMessage) {
        // Annotations are grouped by exact (start, stop) offsets, so several annotations over the
        // same range share one list.
        val annotations = mutableMapOf<AnnotationOffset, MutableList<ChatAnnotation>>()
        message.annotations.forEach { annotation ->
            val key = AnnotationOffset(annotation.startOffset, annotation.stopOffset)
            val value = annotations[key] ?: mutableListOf()

            value.add(annotation)
            annotations[key] = value
        }

        // test this logic
        val partials = Markdown.decomposeASTtoPartialOffsets(message.content)
        // Without annotations, all partials are rendered in one call.
        if (annotations.isEmpty()) {
            insertNewComponents(partials)
        } else {
            val newComponents = mutableListOf<PartialOffsetsWithAnnotations>()
            var partialOffsetsWithAnnotations = PartialOffsetsWithAnnotations()
            partials.forEach { partial ->
                partialOffsetsWithAnnotations.addPartial(partial)
                annotations.keys.forEach { annotation ->
                    if (annotation.end >= partial.start && (annotation.end <= partial.end || partial == partials.last())) {
                        partialOffsetsWithAnnotations.addAnnotations(annotations[annotation])
                    }
                }

                // Each bucket holds a single partial, so partials are rendered one at a time, each
                // with only the annotation groups matched to it.
                newComponents.add(partialOffsetsWithAnnotations)
                partialOffsetsWithAnnotations = PartialOffsetsWithAnnotations()
            }

            newComponents.forEach { newComponent ->
                insertNewComponents(newComponent.partials, annotations = newComponent.annotations)
            }
        }
    }

    /**
     * A model-policy notice is built only when the message has a model. If building it throws, the
     * failure is logged and the error is still shown without the notice.
     */
    fun setError(message: String, code: Int? = 0, reason: String? = null) {
        val modelNotificationComponent = chatMessage.model?.let { model ->
            try {
                ModelPolicyNotificationComponent(this, model.model, null)
            } catch (e: Exception) {
                log.warn("Failed to create model policy notification component", e)
                null
            }
        }
        MessageUtils.setError(messageContentPanel, message, modelNotificationComponent, code, reason)
    }

    /**
     * By default it removes the step panel and the header actions, then shows the generic error
     * text from the bundle.
     */
    fun setUnexpectedError(hideSteps: Boolean = true, hideActionPanel: Boolean = true) {
        if (hideSteps) messagePanel.remove(stepPanel)
        if (hideActionPanel) topLinePanel.remove(combinedActionPanel)
        setError(CopilotBundleEx.Chat.error)
        update(this)
    }

    /**
     * Focus is given up at once and moves to the next component. The body swap waits for a later
     * event-thread pass, and then the stored text is cleared so only the notice remains.
     */
    fun setFilter(message: String) {
        isFocusable = false
        FocusManager.getCurrentManager().focusNextComponent()

        ApplicationManager.getApplication().invokeLater {
            chatMessage.content = ""
            messageContentPanel.removeAll()
            messageContentPanel.add(NotificationComponent(message))
            messageContentPanel.revalidate()
            messageContentPanel.repaint()
        }
    }

    fun setCancelled(message: String? = null) {
        // The stored text is cleared only when nothing has been rendered yet; otherwise the
        // content already shown stays.
        if (isInitialMessage()) {
            chatMessage.content = ""
            messageContentPanel.removeAll()
            messageContentPanel.revalidate()
            messageContentPanel.repaint()
        }

        // The given message, if any, renders as markdown before the cancellation notice. The
        // notice's border depends on whether any content sits above it.
        chatMessage.status = ChatMessageStatus.CANCELLED
        message?.run { insertNewComponents(Markdown.decomposeASTtoPartialOffsets(this)) }

        removeMarginFromCodeBlock()
        NotificationComponent(
            message = CopilotBundle.get("copilot.chat.message.cancelled.text"),
            type = NotificationType.INFO
        ).also {
            it.border = if (messageContentPanel.components.isEmpty()) {
                Style.Borders.notificationBelowEmptyMessageBorder
            } else {
                Style.Borders.notificationBelowContentBorder
            }
        }.also {
            messageContentPanel.add(it, BorderLayout.SOUTH)
        }

        messageContentPanel.revalidate()
        messageContentPanel.repaint()
    }

    /**
     * Replaces the step panel and header actions with an auth panel, which receives the agent, the
     * URI and resendQuestion.
     */
    fun setAuthorizationRequired(agent: RemoteAgent, authUri: String, resendQuestion: () -> Unit): JComponent {
        messagePanel.remove(stepPanel)
        topLinePanel.remove(combinedActionPanel)

        messageContentPanel.add(RemoteAgentAuthPanel(agent, authUri, resendQuestion))

        return update(messageContentPanel)
    }

    private fun isInitialMessage(): Boolean = messageContentPanel.components.isEmpty()

    private fun clearSouth() {
        (contentPanel.layout as BorderLayout).getLayoutComponent(BorderLayout.SOUTH)?.also {
            contentPanel.remove(it)
        }
    }

    /**
     * An empty list adds nothing. Otherwise, a collapsible panel is added to the footer, titled
     * with a bundle string formatted with the reference count.
     */
    fun setReferences(references: List<ChatReference>) {
        if (references.isEmpty()) return

        val label = referencesLabel(references.size)

        // Create the collapsible panel
        CollapsiblePanel(label).apply {
            border = Style.Borders.referencesCollapsiblePanelBorder
            addContent(ChatReferencesListPanel(project, references))
        }.also { addToTipsPanel(it) }
    }

    /**
     * Only annotations of type ip_code_citations are shown. If none remain after filtering, the
     * footer is left unchanged.
     */
    fun setCodeCitations(annotations: List<ChatAnnotation>) {
        if (annotations.isEmpty()) return

        val availableCodeCitations = annotations.filter { annotation ->
            annotation.type == "ip_code_citations"
        }

        if (availableCodeCitations.isEmpty()) return

        CodeCitationPanel(project, availableCodeCitations).also { addToTipsPanel(it) }
    }

    private fun addToTipsPanel(component: JComponent) {
        tipsPanel.add(component)
        tipsPanel.revalidate()
        tipsPanel.repaint()
    }

    private fun referencesLabel(numReferences: Int) = CopilotBundle.get("copilot.chat.message.references.text", numReferences)

    /**
     * Parses the whole message content and compares the resulting partials
     * with the components already shown in the content panel.
     *
     * @return a [DiffContentResult] that contains the latest update of the message content
     */
    private fun diffContent(): DiffContentResult {
        // Compares the partial count with the rendered child count. For example, 4 partials and 2
        // children give new partials at indices 2 and 3, plus the partial at index 1 to refresh. 3
        // partials and 0 children give all three and no lastPartial. Equal or fewer partials
        // refresh only the last one, and no partials at all yields NoUpdate.
        val partials = Markdown.decomposeASTtoPartialOffsets(chatMessage.content)

        return if (partials.size > messageContentPanel.components.size) {
            val numberOfNewComponents = partials.size - messageContentPanel.components.size
            val newPartials = partials.subList(partials.size - numberOfNewComponents, partials.size)

            DiffContentResult.Insert(
                newPartials,
                lastPartial = if (partials.size > numberOfNewComponents) {
                    partials.getOrNull(partials.size - (numberOfNewComponents + 1))
                } else {
                    null
                }
            )
        } else if (partials.isEmpty()) {
            DiffContentResult.NoUpdate
        } else {
            DiffContentResult.Update(partials.last())
        }
    }

    /**
     * Delegates to retryMessageAction, passing this component.
     */
    fun retry() = retryMessageAction.retry(this)
}
