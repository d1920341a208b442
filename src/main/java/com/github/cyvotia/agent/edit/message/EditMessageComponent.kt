/*
 * Builds and maintains the Swing view of one edit-conversation message: a top line with the user's
 * icon, name and action panels, a central content area, a hidden "generating" indicator, and
 * optional working-set and model-info strips. The constructor assembles the nested panels and then
 * renders the message according to its stored status, replaying saved Markdown and file references
 * for successful messages. While a response streams in, updateContent appends each text chunk to
 * the message model and turns it into new rendered components, and noMoreUpdates ends the stream.
 * The status setters rewrite both the message model and the visible content, and a look-and-feel
 * listener re-renders HTML whenever the theme changes.
 */
package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotBundleEx
import com.github.cyvotia.agent.edit.conversation.ConversationService
import com.github.cyvotia.agent.edit.message.workingSet.EditReference
import com.github.cyvotia.agent.edit.message.workingSet.WorkingSetPanel
import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.formatting.Markdown
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.message.HtmlContentComponent
import com.github.cyvotia.chat.message.MessageContentPanel
import com.github.cyvotia.chat.message.NotificationComponent
import com.github.cyvotia.chat.message.NotificationType
import com.github.cyvotia.chat.message.UpdatableComponent
import com.github.cyvotia.chat.message.codeblock.CodeBlockContainer
import com.github.cyvotia.chat.panels.CollapsiblePanel
import com.github.cyvotia.chat.renderer.ChatMarkdownTransformer
import com.github.cyvotia.configuration.Configuration
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotChatLocale
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundEmptyBorder
import com.github.cyvotia.ui.component.opaque
import com.github.cyvotia.ui.component.update
import com.github.cyvotia.util.MessageUtils
import com.intellij.ide.ui.LafManagerListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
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
import javax.swing.SwingConstants
import javax.swing.plaf.FontUIResource

open class EditMessageComponent(
    val editMessage: EditMessage,
    val conversationService: ConversationService,
    val project: Project,
    first: Boolean = false,
    val isPanelView: Boolean = true,
    separatorColor: JBColor = Style.Colors.separators,
    protected val log: Logger = GitHubLogger(EditMessageComponent::class.java),
    private val locale: Locale = CopilotChatLocale.getLocaleByDisplayLanguage(
        CopilotApplicationSettings.settings().chatNaturalLanguage
    )
) : JPanel(), UpdatableComponent {
    /**
     * Holds the top line at the north, the message panel in the center and the loading indicator
     * at the south.
     */
    private val contentPanel: JComponent
    /**
     * Replaced wholesale by replaceActionPanels; it is added to the top line only there, not in
     * the constructor.
     */
    protected var combinedActionPanel: JComponent

    private val userPanel: JPanel
    private val userPanelConstraints: GridBagConstraints

    private val topLinePanel: JPanel
    private val combinedActionPanelConstraints: GridBagConstraints

    val loadingPanel: JPanel

    /**
     * Receives the rendered Markdown, code-block placeholders, file buttons and status
     * notifications; every status setter and the theme refresh work on its children.
     */
    private var messageContentPanel: MessageContentPanel
    /**
     * The model-info strip now in the south of messagePanel, kept so updateModelPanel can remove
     * it before adding a replacement; null when no strip is shown.
     */
    private var currentModelPanel: JPanel? = null
    protected var messageCenterContent: JPanel

    /**
     * Center holds the content, north an optional working-set panel, and south an optional
     * model-info strip.
     */
    protected val messagePanel: JPanel

    init {
        // This panel will contain the top line, the message panel and the loading panel.
        contentPanel = JPanel(BorderLayout()).opaque(false)
        combinedActionPanel = JPanel().opaque(false)

        userPanel = JPanel().apply {
            isOpaque = false
            layout = BoxLayout(this, BoxLayout.X_AXIS)

            val editMessageUser = editMessage.user
            if (editMessageUser != null) {
                val icon = editMessageUser.icon
                // The border is sized from the user's icon width.
                icon.border = RoundEmptyBorder(
                    Style.Colors.separators, editMessageUser.icon.icon.iconWidth, 1, 1, 1, 1, 1
                )

                add(icon)

                val userName = JLabel(editMessageUser.name).apply {
                    border = Style.Borders.userNameBorder

                    font = FontUIResource(font.name, Font.BOLD, font.size)
                    // Bold is applied again on every resize, so the label returns to bold if its
                    // font has been replaced since construction.
                    addComponentListener(object : ComponentAdapter() {
                        override fun componentResized(e: ComponentEvent) {
                            font = FontUIResource(font.name, Font.BOLD, font.size)
                        }
                    })
                }
                add(userName)
            }
        }

        // The user panel sits in column 0 anchored west; the action panels go in column 2 anchored
        // east. Both have weightx 1.0, so the extra width is split between them and they end up at
        // opposite edges.
        userPanelConstraints = GridBagConstraints()
        userPanelConstraints.fill = GridBagConstraints.NONE
        userPanelConstraints.anchor = GridBagConstraints.WEST
        userPanelConstraints.weightx = 1.0
        userPanelConstraints.gridwidth = 1
        userPanelConstraints.gridx = 0
        userPanelConstraints.gridy = 0
        userPanelConstraints.ipadx = 5

        topLinePanel = JPanel().apply {
            layout = GridBagLayout()
            add(userPanel, userPanelConstraints)
            border = Style.Borders.messageHeaderBorder
            isOpaque = false
        }

        combinedActionPanelConstraints = GridBagConstraints()
        combinedActionPanelConstraints.fill = GridBagConstraints.NONE
        combinedActionPanelConstraints.anchor = GridBagConstraints.EAST
        combinedActionPanelConstraints.weightx = 1.0
        combinedActionPanelConstraints.gridwidth = 1
        combinedActionPanelConstraints.gridx = 2
        combinedActionPanelConstraints.gridy = 0
        combinedActionPanelConstraints.ipadx = 5

        // Built here but shown only by code outside this class; the constructor hides it and
        // setCancelled hides it again.
        loadingPanel = JPanel().apply {
            isOpaque = false
            layout = FlowLayout(FlowLayout.LEFT, 0, 0) // Removed default padding

            val whiteSpinningIcon = JLabel(AnimatedIcon.Default(), SwingConstants.LEFT).apply {
                border = BorderFactory.createEmptyBorder(0, 3, 0, 0)
            }
            add(whiteSpinningIcon)

            add(
                JLabel("Generating response...").apply {
                    foreground = Style.Colors.SECONDARY_TEXT
                }
            )

            border = Style.Borders.stepsCollapsiblePanelBorder
        }

        // The content panel is created before the status branch below, because setOk, setError,
        // setFilter and setCancelled all add to it.
        messageContentPanel = MessageContentPanel()

        messageCenterContent = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(messageContentPanel, BorderLayout.CENTER)
        }

        messagePanel = JPanel(BorderLayout()).apply {
            isOpaque = false
            add(messageCenterContent, BorderLayout.CENTER)
        }

        // The status branch runs before contentPanel is attached, so only the initial content is
        // in place when the component first lays out.
        layout = BorderLayout()

        // set content
        when (val status = editMessage.status) {
            is EditMessageStatus.Ok -> setOk(editMessage)
            is EditMessageStatus.Error -> {
                setError(status.message, status.code, status.reason, status.modelName, status.modelProviderName)
            }

            is EditMessageStatus.Filtered -> setFilter(status.message)
            is EditMessageStatus.Cancelled -> setCancelled(status.message)
        }
        contentPanel.add(topLinePanel, BorderLayout.NORTH)
        contentPanel.add(loadingPanel, BorderLayout.SOUTH)
        contentPanel.add(messagePanel, BorderLayout.CENTER)

        loadingPanel.isVisible = false
        add(contentPanel)

        // Outside the panel view there is no border; in the panel view the first message gets the
        // top border and later ones get a separator in the given color.
        border = if (!isPanelView) {
            BorderFactory.createEmptyBorder()
        } else if (!first) {
            Style.Borders.messageBorder(separatorColor)
        } else {
            Style.Borders.topMessageBorder
        }

        // Does nothing unless the message is a response with model information.
        updateModelPanel(editMessage.modelInformation)
        // Subscribe to LaF change events to refresh HtmlContentComponent themes
        val conn = (application.messageBus).connect(conversationService.sessionController.session)
        // The connection is tied to the session's Disposable, so the theme listener stops when the
        // session is disposed.
        conn.subscribe(
            LafManagerListener.TOPIC,
            LafManagerListener { refreshHtmlWithTheme() }
        )
    }

    override fun getPreferredSize(): Dimension {
        // Width comes only from the top line's preferred width, so long content does not widen the
        // message; height still comes from the full layout.
        return Dimension(topLinePanel.preferredWidth, super.getPreferredSize().height)
    }

    /**
     * This function replaces the action panel and developer action panel in the top right corner of the message.
     */
    fun replaceActionPanels(actionPanel: JPanel = JPanel(), developerActionPanel: JPanel = JPanel()) {
        // Both panels are made transparent so the message background shows through them.
        actionPanel.opaque(false)
        developerActionPanel.opaque(false)

        combinedActionPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply { isOpaque = false }

        // The developer panel is shown only when chat debug tools are enabled and it has children,
        // set off from the normal actions by a right-hand divider line and 5 px of padding.
        if (Configuration.isChatDebugToolsEnabled()) {
            if (developerActionPanel.components.isNotEmpty()) {
                developerActionPanel.border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                    BorderFactory.createEmptyBorder(0, 0, 0, 5)
                )
                combinedActionPanel.add(developerActionPanel)
            }
        }
        combinedActionPanel.add(actionPanel)
        // Placed using the east-anchored column-2 constraints, so the actions line up on the right
        // of the top line.
        topLinePanel.add(combinedActionPanel, combinedActionPanelConstraints)
    }

    /**
     * Hack to forcibly position top line panel actions
     */
    fun forceRefreshTopPanel() {
        // Deferred to the event thread; adding to NORTH again replaces whatever BorderLayout holds
        // there, which re-seats the top line before it is revalidated.
        ApplicationManager.getApplication().invokeLater {
            contentPanel.add(topLinePanel, BorderLayout.NORTH)
            topLinePanel.run {
                revalidate()
                repaint()
            }
        }
    }

    /**
     * No-op by default; subclasses may override it to update their actions.
     */
    open fun updateActions() {
    }

    override fun updateContent(content: String) {
        // An empty chunk is ignored, which lets noMoreUpdates call this with "" without appending
        // anything.
        if (content == "") {
            return
        }

        // The raw chunk is stored before rendering, so a later rebuild through setOk replays the
        // same chunks in order.
        editMessage.content.add(EditMessageContent.Markdown(text = content))

        // diffContent passes only the list of new partials, so each non-empty chunk is rendered as
        // newly appended components.
        when (val result = diffContent(content)) {
            is DiffContentResult.Insert -> insertNewComponents(result.newPartials, result.lastPartial)
            is DiffContentResult.NoUpdate -> log.trace("No update needed")
        }
        revalidate()
        repaint()
    }

    fun addFileReference(filename: String, uri: String) {
        // Recorded in the model as well as shown, so setOk can rebuild the button from the saved
        // reference.
        editMessage.content.add(EditMessageContent.FileReference(filename, uri))
        addFileButtonComponent(filename, uri)
    }

    private fun addFileButtonComponent(filename: String, uri: String) {
        val fileButtonComponent = FileButtonComponent(
            filename,
            uri,
            project,
            conversationService.sessionController as? EditSessionController,
            log
        )
        messageContentPanel.run {
            add(fileButtonComponent)
            revalidate()
            repaint()
        }
    }

    fun insertNewComponents(
        newPartials: List<Markdown.MarkdownPartial>,
        lastPartial: Markdown.MarkdownPartial? = null
    ) {
        // A given last partial re-renders the trailing HTML component in place instead of
        // appending a new one.
        if (lastPartial != null) {
            updateLastComponent(lastPartial)
        }
        for (newPartial in newPartials) {
            // Each partial maps to one component: Markdown becomes an HTML component rendered
            // lazily through its supplier, and code blocks get an empty JPanel.
            val component: JComponent = when (newPartial.type) {
                Markdown.MarkdownType.CODE_BLOCK -> {
                    // Code blocks get an empty placeholder panel here
                    JPanel()
                }

                Markdown.MarkdownType.MARKDOWN -> {
                    HtmlContentComponent({ ChatMarkdownTransformer.toHtml(newPartial.content) }, locale = locale)
                }
            }
            this.messageContentPanel.add(component)
            if (editMessage.actionPanel != null) {
                messageContentPanel.add(editMessage.actionPanel)
            }
        }
    }

    private fun updateLastComponent(markdownPartial: Markdown.MarkdownPartial) {
        // Early exit if there are no components or project is disposed.
        if (messageContentPanel.components.isEmpty() || project.isDisposed) return

        val last = messageContentPanel.components.last()
        // Only update HtmlContentComponent here. Do not touch CodeBlockContainer during streaming.
        if (last is HtmlContentComponent) {
            last.htmlSupplier = { ChatMarkdownTransformer.toHtml(markdownPartial.content) }
            last.refresh()
        }
    }

    private fun modelPanel(modelInformation: ModelInformation?): JPanel {
        val modelPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply { isOpaque = false }
        // Text appears only when both the name and the billing multiplier are non-blank; for
        // example name "X" with multiplier "2" gives "X · 2x", while a blank multiplier gives an
        // empty panel.
        val modelInfoText = modelInformation
            ?.takeIf { !it.modelName.isNullOrBlank() && !it.modelBillingMultiplier.isNullOrBlank() }
            ?.let { "${it.modelName} · ${it.modelBillingMultiplier}x" }

        if (modelInfoText != null) {
            JLabel(modelInfoText).apply {
                border = BorderFactory.createEmptyBorder(4, 0, 4, 0)
                foreground = Style.Colors.SECONDARY_TEXT
                // One point smaller than the label's default font.
                font = font.deriveFont(font.size2D - 1f)
            }.also(modelPanel::add)
        }

        return modelPanel
    }

    /**
     * Updates the model panel with the provided model information.
     */
    fun updateModelPanel(modelInformation: ModelInformation?) {
        if (modelInformation == null) return
        // Model information is shown only on responses; for any other message type it is neither
        // displayed nor stored.
        if (editMessage.type != ChatMessageType.RESPONSE) return

        currentModelPanel?.let(messagePanel::remove)
        val newPanel = modelPanel(modelInformation)
        // An empty panel from modelPanel is not added, and currentModelPanel is cleared so the
        // next call has nothing stale to remove.
        if (newPanel.componentCount > 0) {
            messagePanel.add(newPanel, BorderLayout.SOUTH)
            currentModelPanel = newPanel
        } else {
            currentModelPanel = null
        }
        // Stored even when no strip was shown, so the message model keeps the latest information.
        editMessage.modelInformation = modelInformation
        messagePanel.run {
            revalidate()
            repaint()
        }
    }

    /**
     * Refresh all embedded HTML content components after a theme switch so link colors/styles update.
     */
    private fun refreshHtmlWithTheme() {
        // Only direct children are checked; HTML nested inside other components is not refreshed
        // here.
        messageContentPanel.components.forEach { component ->
            if (component is HtmlContentComponent) {
                component.refresh()
            }
        }
    }

    override fun noMoreUpdates() {
        // Has no effect because the content is empty; the real work is the steps that follow.
        updateContent("")
        messageContentPanel.components.forEach { component ->
            if (component is CodeBlockContainer && !component.codeBlockPanel.controlPanel.isEnabled) {
                component.codeBlockPanel.controlPanel.isEnabled = true
            }
        }
        update()
        // Subclass hook, called last so overrides see the finished content.
        onNoMoreUpdates()
    }

    protected open fun onNoMoreUpdates() {
        // Default implementation does nothing
    }

    private fun setOk(editMessage: EditMessage) {
        // Replays stored content in order; each Markdown entry is decomposed and appended, so the
        // rebuilt view matches what streaming produced.
        editMessage.content.forEach { content ->
            when (content) {
                is EditMessageContent.Markdown -> insertNewComponents(
                    Markdown.decomposeASTtoPartialOffsets(content.text)
                )

                is EditMessageContent.FileReference -> addFileButtonComponent(content.basename, content.uri)
            }
        }
    }

    /**
     * Sets the error content and style for a message component.
     */
    fun setError(message: String, code: Int? = 0, reason: String? = null, modelName: String? = null, modelProviderName: String? = null) {
        // The status is rewritten first, so the model reflects the error even if rendering fails
        // later.
        editMessage.status = EditMessageStatus.Error(message, code, reason, modelName, modelProviderName)
        // Create a notification panel for the model policy error
        val modelPolicyNotificationComponent: JPanel? = try {
            ModelPolicyNotificationComponentForEdits(modelName, modelProviderName)
        } catch (e: Exception) {
            log.warn("Failed to create model policy notification component", e)
            null
        }
        MessageUtils.setError(messageContentPanel, message, modelPolicyNotificationComponent,code, reason)
        update()
    }

    fun setUnexpectedError() {
        setError(CopilotBundleEx.Chat.error)
        update()
    }

    fun setFilter(message: String) {
        editMessage.status = EditMessageStatus.Filtered(message)
        // Focus moves off this component right away, while the content swap is deferred to the
        // event thread.
        isFocusable = false
        FocusManager.getCurrentManager().focusNextComponent()
        ApplicationManager.getApplication().invokeLater {
            // Clears the stored content, so a rebuild from this message shows only the filter
            // notice.
            editMessage.content.clear()
            messageContentPanel.removeAll()
            messageContentPanel.add(NotificationComponent(message))
            messageContentPanel.run {
                revalidate()
                repaint()
            }
        }
    }

    fun setCancelled(message: String? = null) {
        // If nothing has been rendered yet, the stored content is also cleared, so the message
        // keeps only the cancellation text.
        if (isInitialMessage()) {
            editMessage.content.clear()
            messageContentPanel.removeAll()
            messageContentPanel.run {
                revalidate()
                repaint()
            }
        }
        editMessage.status = EditMessageStatus.Cancelled(message)
        loadingPanel.isVisible = false
        // An optional cancellation message is rendered as Markdown before the notice.
        message?.let {
            insertNewComponents(Markdown.decomposeASTtoPartialOffsets(it))
        }
        val notificationText = CopilotBundle.get("copilot.edit.message.cancelled.text")
        val notificationComponent = NotificationComponent(notificationText, NotificationType.INFO)
        // The notice's border depends on whether anything is rendered above it, using separate
        // styles for an empty message and for one with content.
        notificationComponent.border = if (messageContentPanel.components.isEmpty()) {
            Style.Borders.notificationBelowEmptyMessageBorder
        } else {
            Style.Borders.notificationBelowContentBorder
        }
        messageContentPanel.add(notificationComponent, BorderLayout.SOUTH)
        messageContentPanel.run {
            revalidate()
            repaint()
        }
    }

    private fun isInitialMessage(): Boolean {
        return messageContentPanel.components.isEmpty()
    }

    fun setWorkingSetPanel(workingSet: List<EditReference>) {
        // An empty working set adds no panel at all.
        if (workingSet.isEmpty()) {
            return
        }

        val label = workingSetLabel(workingSet.size)
        val workingSetPanel = CollapsiblePanel(label).apply {
            border = Style.Borders.stepsCollapsiblePanelBorder
            addContent(WorkingSetPanel(project, workingSet))
        }

        // Each call adds at the north of messagePanel, replacing any working-set panel already
        // there.
        messagePanel.add(workingSetPanel, BorderLayout.NORTH)
    }

    private fun workingSetLabel(numFiles: Int): String {
        // Exactly one file uses the singular text; zero and two or more use the plural.
        return if (numFiles == 1) {
            CopilotBundle.get("copilot.edit.message.working.set.singular.text", numFiles)
        } else {
            CopilotBundle.get("copilot.edit.message.working.set.plural.text", numFiles)
        }
    }

    private fun diffContent(newContent: String): DiffContentResult {
        // Parses only the new chunk, not the whole accumulated message, so each result holds just
        // the partials for this chunk.
        val partials = Markdown.decomposeASTtoPartialOffsets(newContent)

        // A chunk that yields no partials produces NoUpdate, which updateContent only traces.
        return if (partials.isEmpty()) {
            DiffContentResult.NoUpdate
        } else {
            DiffContentResult.Insert(partials)
        }
    }
}
