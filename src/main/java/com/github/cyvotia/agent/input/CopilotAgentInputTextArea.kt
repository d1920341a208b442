package com.github.cyvotia.agent.input

import com.github.cyvotia.UiKindType
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.agent.input.textAreaActions.ActionType
import com.github.cyvotia.agent.input.textAreaActions.ContextInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.FocusInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.HistoricalInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.NewlineInputTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.PromptTemplateTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.RemoteAgentTextAreaActionVisitor
import com.github.cyvotia.agent.input.textAreaActions.SubmitInputTextAreaActionVisitor
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.agent.session.Input
import com.github.cyvotia.agent.session.InputHistory
import com.github.cyvotia.agent.session.listener.AgentSessionCreateRequestListener
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.PopupController
import com.github.cyvotia.chat.input.agent.RemoteAgentListItem
import com.github.cyvotia.chat.input.agent.RemoteAgentPopupController
import com.github.cyvotia.context.ContextPopupController
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.TextPasteUtil
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.github.cyvotia.ui.Font
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JTextPane

/**
 * Input area for the Copilot Agent.
 *
 * @param initialInput The initial text to show in the input area.
 * @param afterSubmit A function to be called after the text is submitted.
 * @param clearContextCallback Optional callback to clear visible context tokens in the UI.
 * @param addOpenFilesCallback Optional callback to add all open files to context.
 * @param onImagePasted Callback invoked when an image is pasted from the clipboard.
 * @param getCurrentContextFiles Callback that returns the current set of context filenames
 * @param onContextFileSelected Callback invoked when a file or action is selected from the context popup.
 * @param onContextFileRemoved Callback invoked when a context token is removed from the input.
 */
class CopilotAgentInputTextArea(
    initialInput: String? = null,
    private val inputHistory: InputHistory<List<VirtualFile>>,
    private val messageBus: CopilotMessageBus,
    private val placeholder: String = "Add context (#), extensions (@), commands (/)",
    private val afterSubmit: () -> Unit = {},
    private val clearContextCallback: (() -> Unit)? = null,
    private val addOpenFilesCallback: (() -> Unit)? = null,
    private val onImagePasted: (VirtualFile) -> Unit = {},
    private val getCurrentContextFiles: (() -> Set<String>)? = null,
    private val onContextFileSelected: ((VirtualFile) -> Unit)? = null,
    private val onContextFileRemoved: ((String) -> Unit)? = null,
    private val project: Project? = null
) : JTextPane() {
    private var canSubmit: Boolean = true

    private val minimumWidth: Int = 20 // Prevent the JTextPane from forcing the containing panel wider
    private val log: Logger = GitHubLogger(CopilotAgentInputTextArea::class.java)

    // Client-side template ids are handled locally. Unknown ids are only logged.
    private val promptTemplatePopupController = PromptTemplatePopupController(
        parentComponent = this,
        promptTemplateScopes = listOf(PromptTemplateScope.ChatPanel),
        onClientSideTemplateCallback = { templateId ->
            when (templateId) {
                "clear" -> clearInputAndStartNewSession()
                "clearFileContext" -> clearContextCallback?.invoke()
                "add_open_files" -> addOpenFilesCallback?.invoke()
                else -> log.warn("Unknown client-side template: $templateId")
            }
        }
    )

    // The context popup exists only when project, getCurrentContextFiles and onContextFileSelected
    // are all supplied. Otherwise no context popup is shown and no context key actions are
    // installed.
    private val contextPopupController: ContextPopupController? = if (
        project != null && 
        getCurrentContextFiles != null && 
        onContextFileSelected != null
    ) {
        ContextPopupController(
            project = project,
            parentComponent = this,
            onFileSelected = { file -> onContextFileSelected.invoke(file) },
            onActionSelected = { groupItem ->
                when (groupItem) {
                    is AddAllOpenFiles -> {
                        // Custom action handling for adding all open files
                        groupItem.handleSelection { file -> onContextFileSelected.invoke(file) }
                    }
                }
            },
            getCurrentContextFiles = getCurrentContextFiles
        )
    } else {
        null
    }

    // Choosing an agent replaces the whole input text, not just the typed fragment.
    private val remoteAgentPopupController: PopupController<RemoteAgentListItem> = RemoteAgentPopupController(
        parentComponent = this,
        remoteAgentService = RemoteAgentService(),
        onSelected = { item ->
            // Set the input text to the selected agent's input text
            text = item.inputText
        }
    )

    // The token manager treats any open popup as active: the prompt template, context or remote
    // agent popup.
    private val tokenManager = CopilotAgentInputTokenManager(
        textPane = this,
        onLastFileReferenceRemoved = { filename -> onContextFileRemoved?.invoke(filename) },
        isAnyPopupShown = {
            promptTemplatePopupController.isPopupEnabled()
                || contextPopupController?.isPopupEnabled() == true
                || remoteAgentPopupController.isPopupEnabled()
        }
    )

    init {
        isOpaque = true
        isFocusable = true
        font = Font.medium
        border = Style.Borders.chatInputTextAreaInternalBorder
        background = Style.Colors.InputArea.background

        // Set accessible description for screen readers
        getAccessibleContext().accessibleDescription = placeholder

        if (initialInput != null) {
            text = initialInput
        }
        installKeyboardActions()

        // Runs on every document edit, including programmatic ones such as history loading and
        // clearing after submit. The remote agent popup is not updated here.
        document.whenTextChanged {
            promptTemplatePopupController.updateState(text)
            contextPopupController?.updateState(text)
            tokenManager.scheduleRefresh()
        }

        // Handle image paste key events
        addKeyListener(ImagePasteUtil.createImagePasteKeyListener(
            uiKindType = UiKindType.AGENT,
            onImagePasted = onImagePasted,
            ))
        addKeyListener(TextPasteUtil.createTextPasteKeyListener(this))
        // A look-and-feel change can reset the action map. Reinstalling puts the custom bindings
        // back, and the guard in installKeyboardActions stops duplicates.
        addPropertyChangeListener("UI") {
            installKeyboardActions()
        }
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // Whitespace counts as text, so the placeholder shows only when the field is truly empty.
        if (placeholder.isNotEmpty() && text.isEmpty()) {
            val g2d = graphics as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.font = Font.medium
            g2d.color = Style.Colors.DISABLED_TEXT
            // The baseline sits at the top inset plus the max ascent of Font.medium, so the
            // placeholder appears where typed text would start.
            g2d.drawString(placeholder, insets.left, insets.top + graphics.getFontMetrics().getMaxAscent())
        }
    }

    // The width is always minimumWidth (20) whatever the content. Height comes from super, or from
    // the current height if super returns null.
    override fun getMinimumSize(): Dimension {
        val size = super.getMinimumSize()
        return if (size != null) {
            Dimension(minimumWidth, size.height)
        } else {
            Dimension(minimumWidth, height)
        }
    }

    fun allowSubmit() {
        canSubmit = true
    }

    fun preventSubmit() {
        canSubmit = false
    }

    fun submit() {
        submit(DataManager.getInstance().getDataContext(this))
    }

    fun submit(dataContext: DataContext) {
        // While preventSubmit is in effect, Enter and submit() do nothing and the text is kept.
        if (!canSubmit) return

        if (text.isNotEmpty()) {
            // Whitespace-only input returns early and leaves the text in place. Otherwise the
            // trimmed text is sent, for example "  fix it \n" becomes "fix it".
            val trimmedInput = text.trim()
            if (trimmedInput.isEmpty()) {
                return
            }

            // The field is cleared before listeners receive the message. afterSubmit runs only
            // after publishing has returned.
            // The agent slug is read from the text now, before the field is cleared.
            val sentContext = SimpleDataContext.builder().setParent(dataContext).addAll(dataContext, CopilotAgentDataKeys.AGENT_SLUG).build()
            text = ""

            messageBus.syncPublisher(InputSendStopListener.TOPIC).onSend(trimmedInput, sentContext)

            afterSubmit()

        }
    }

    // Returns false and leaves the text unchanged when there is no older entry. On success the
    // caret moves to the start.
    fun tryLoadOlderInput(): Boolean {
        val input = inputHistory.older()
        if (input != null) {
            applyInput(input)
            caretPosition = 0
        }
        return input != null
    }

    fun tryLoadNewerInput(): Boolean {
        val input = inputHistory.newer()
        if (input != null) {
            applyInput(input)
            // Unlike older entries, newer ones put the caret at the end of the text.
            caretPosition = text.length
        }
        return input != null
    }

    // Order matters: the shown context tokens are removed first, then the entry's files are added,
    // then the text is set. Setting the text fires whenTextChanged, so tokens refresh against the
    // new context.
    private fun applyInput(input: Input<List<VirtualFile>>) {
        // getCurrentContextFiles() returns paths, so normalize to filenames
        val currentContextFiles = getCurrentContextFiles?.invoke()?.map { it.substringAfterLast('/') }?.toMutableSet()
            ?: mutableSetOf<String>()

        // Remove all context files currently shown
        currentContextFiles.forEach { filename ->
            onContextFileRemoved?.invoke(filename)
        }

        // Add the input's context files
        input.extra.forEach { file ->
            onContextFileSelected?.invoke(file)
        }

        text = input.query
    }

    /**
     * Disposes the prompt template and context popup controllers.
     */
    fun dispose() {
        promptTemplatePopupController.dispose()
        contextPopupController?.dispose()
    }

    /**
     * Adds key bindings for text input specific to the Github Extension.
     */
    private fun installKeyboardActions() {
        // Don't install actions for the same appearance twice.
        if (actionMap.get(ActionType.UP.key) != null) {
            return
        }
        // Visitors are installed in a fixed order. A later visitor can override a key bound by an
        // earlier one.
        HistoricalInputTextAreaActionVisitor(
            tryLoadOlder = ::tryLoadOlderInput,
            tryLoadNewer = ::tryLoadNewerInput
        ).addActions(this)
        SubmitInputTextAreaActionVisitor(
            onSubmit = ::submit
        ).addActions(this)
        FocusInputTextAreaActionVisitor.addActions(this)
        NewlineInputTextAreaActionVisitor.addActions(this)
        PromptTemplateTextAreaActionVisitor(promptTemplatePopupController).addActions(this)
        RemoteAgentTextAreaActionVisitor(remoteAgentPopupController).addActions(this)
        contextPopupController?.let { ContextInputTextAreaActionVisitor(it).addActions(this) }
    }

    /**
     * Clears the input and starts a new agent session.
     * Called when the "clear" client-side template is selected.
     */
    private fun clearInputAndStartNewSession() {
        // Clear the text
        if (text.isNotEmpty()) {
            text = ""
        }
        // Clear visible context tokens in the UI
        clearContextCallback?.invoke()
        // If the text was already empty, setting it is skipped and whenTextChanged never fires.
        // The popup update and token refresh are therefore called directly here.
        contextPopupController?.updateState(text)
        tokenManager.scheduleRefresh()
        
        // Ensure we have a project before creating a new session
        val messageBus = project?.messageBus
        // Text and context tokens are cleared even without a project. Only the creation of the new
        // session is skipped.
        if (messageBus == null) {
            log.warn("Cannot create a new agent session because project is null")
            return
        }
        
        // Create a new Agent session via the message bus
        messageBus.syncPublisher(AgentSessionCreateRequestListener.TOPIC).onAgentSessionCreateRequest()
    }

}
