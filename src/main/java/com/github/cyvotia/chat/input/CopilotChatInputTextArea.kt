/*
 * Multi-line chat input that passes typed text to popup controllers and to a submission
 * controller. When Copilot reports ready, it starts a loop that sends the current text to
 * ChatInputController every second. On the first ready event it also adds a document listener that
 * forwards each edit to the prompt-template popup and, when one exists, the context-file popup. A
 * cleanup registered with the project's plugin service unsubscribes, cancels the loop and disposes
 * the template popup. When empty, the area paints its placeholder and reports a minimum width of
 * 20 pixels.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.UiKindType
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.input.agent.RemoteAgentListItem
import com.github.cyvotia.chat.input.agent.RemoteAgentPopupController
import com.github.cyvotia.chat.session.ChatSessionController
import com.github.cyvotia.context.ContextPopupController
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.github.cyvotia.context.group.Action
import com.github.cyvotia.platform.utils.ImagePasteUtil
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import com.github.cyvotia.style.Style
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.github.cyvotia.ui.Font
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBTextArea

import java.awt.Dimension
import java.awt.FontMetrics
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CopilotChatInputTextArea(
    private val chatSessionController: ChatSessionController,
    remoteAgentService: RemoteAgentService,
    private val placeholder: String = CopilotBundle.get("copilot.chat.placeholder"),
    val log: Logger = GitHubLogger(CopilotChatInputTextArea::class.java),
    val ignoredSkillsProvider: () -> List<String> = { emptyList() },
    private val onSubmit: (String, List<String>) -> Unit = { _, _ -> },
    private val clearReferencesCallback: (() -> Unit)? = null,
    private val addOpenFilesCallback: (() -> Unit)? = null,
    private val onImagePasted: (VirtualFile) -> Unit = {},
    private val getCurrentContextFiles: (() -> Set<String>)? = null,
    private val onContextFileSelected: ((VirtualFile) -> Unit)? = null,
    private val project: Project? = null
) : JBTextArea() {
    // Guards initPopups so the document listener is attached at most once, even if the ready
    // callback fires again.
    private var initialized = false

    // Polling job from startInputMonitor; it is replaced on each ready event and cancelled during
    // cleanup.
    private var inputMonitorJob: Job? = null

    // Width in pixels returned by getMinimumSize, so the area can shrink sideways while keeping
    // the superclass height.
    private val minimumWidth = 20

    // Client-side template IDs are dispatched here: "clearFileContext" and "add_open_files" call
    // optional callbacks, which do nothing when null, and any other ID is only logged as a
    // warning.
    private val promptTemplatePopupController: PromptTemplatePopupController = PromptTemplatePopupController(
        this,
        promptTemplateScopes = listOf(PromptTemplateScope.ChatPanel),
        onClientSideTemplateCallback = { templateId ->
            when (templateId) {
                "clear" -> clearInputAndStartNewSession()
                "clearFileContext" -> clearReferencesCallback?.invoke()
                "add_open_files" -> addOpenFilesCallback?.invoke()
                else -> log.warn("Unknown client-side template: $templateId")
            }
        }
    )

    // Choosing a remote agent replaces the whole input text with the item's inputText rather than
    // inserting it at the caret.
    private val remoteAgentPopupController: PopupController<RemoteAgentListItem> = RemoteAgentPopupController(
        this,
        remoteAgentService,
        onSelected = { item -> text = item.inputText },
    )

    // Gets both popup controllers and onSubmit, and is also fed the text by the polling job.
    val chatInputController: ChatInputController =
        ChatInputController(
            this,
            chatSessionController,
            promptTemplatePopupController,
            remoteAgentPopupController,
            ignoredSkillsProvider,
            onSubmit
        )

    // Built only when project, getCurrentContextFiles and onContextFileSelected are all non-null;
    // otherwise it stays null, and the safe calls below skip the context popup.
    private val contextPopupController: ContextPopupController? = if (project != null && getCurrentContextFiles != null && onContextFileSelected != null) {
        ContextPopupController(
            project = project,
            parentComponent = this,
            onFileSelected = { file -> onContextFileSelected.invoke(file) },
            onActionSelected = { action -> handleContextAction(action, onContextFileSelected) },
            getCurrentContextFiles = getCurrentContextFiles
        )
    } else {
        null
    }

    private fun clearInputAndStartNewSession() {
    }

    init {
        this.isOpaque = true
        this.isFocusable = true
        this.lineWrap = true
        this.wrapStyleWord = true
        this.font = Font.medium
        this.border = Style.Borders.chatInputTextAreaInternalBorder
        this.background = Style.Colors.InputArea.background
        this.accessibleContext.accessibleDescription = placeholder

        // Once Copilot is ready, start monitoring input and set up the popups
        val subscription = onCopilotReady {
            // Cancelling first keeps a repeated ready event from leaving two loops polling at
            // once.
            inputMonitorJob?.cancel()
            inputMonitorJob = startInputMonitor()

            // Fast check only; initPopups checks again under its lock before registering anything.
            if (!this.initialized) {
                GlobalScope.launch {
                    initPopups()
                }
            }
        }

        // Register subscription and popup controller for automatic disposal
        CopilotPluginService.register(chatSessionController.chatSessionManager.project) {
            subscription.unsubscribe()
            // The loop stops at its next delay, because delay suspends cancellably.
            inputMonitorJob?.cancel()
            promptTemplatePopupController.dispose()
        }

        // Add keyboard listener for image paste functionality
        addKeyListener(ImagePasteUtil.createImagePasteKeyListener(UiKindType.CHAT, onImagePasted))
    }

    @Synchronized
    private fun initPopups() {
        // The instance lock plus this recheck means several launched coroutines still register
        // only one listener.
        if (this.initialized) return

        this.initialized = true
        // Every edit sends the full text to both popups; for example, typing one character
        // triggers both updateState calls.
        this.document.whenTextChanged { _ ->
            this.promptTemplatePopupController.updateState(this.text)
            this.contextPopupController?.updateState(this.text)
        }
    }

    // Runs until cancelled, so the controller sees a change up to one interval (1000 ms by
    // default) after it is typed.
    private fun startInputMonitor(intervalMs: Long = 1000L): Job {
        return GlobalScope.launch {
            while (true) {
                delay(intervalMs)
                this@CopilotChatInputTextArea.chatInputController.updateInput(this@CopilotChatInputTextArea.text)
            }
        }
    }

    private fun handleContextAction(
        action: Action?,
        onFileSelected: ((VirtualFile) -> Unit)?
    ) {
        // Only AddAllOpenFiles is handled; null or any other action falls through with no effect,
        // and each file it yields goes to onFileSelected.
        when (action) {
            is AddAllOpenFiles -> {
                action.handleSelection { file ->
                    onFileSelected?.invoke(file)
                }
            }
        }
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)

        // Drawn after the superclass has painted, and only while the text is empty and the
        // placeholder is non-empty.
        if (this.placeholder.isNotEmpty() && this.text.isEmpty()) {
            val g2d = graphics as Graphics2D
            g2d.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            )
            // g2d is the same object as graphics, so the metrics read below come from Font.medium.
            g2d.font = Font.medium
            g2d.color = Style.Colors.DISABLED_TEXT
            val ins: Insets = this.insets
            val metrics: FontMetrics = graphics.fontMetrics

            val x = ins.left
            // Baseline sits one max ascent below the top inset; for example, inset 8 with ascent
            // 12 draws at y = 20.
            val y = ins.top + metrics.maxAscent
            g2d.drawString(placeholder, x, y)
        }
    }

    override fun getMinimumSize(): Dimension {
        val superMinimumSize = super.getMinimumSize()

        // When the superclass gives no minimum, the current height is used instead.
        return if (superMinimumSize != null) {
            Dimension(minimumWidth, superMinimumSize.height)
        } else {
            // fallback: use the current height
            Dimension(minimumWidth, this.height)
        }
    }
}
