/*
 * Provides a wrapping, opaque input area for edit prompts that paints a grey placeholder while
 * empty and feeds every text change to a prompt template popup controller. Client-side template
 * ids chosen in that popup lead to clearing the input and starting a new session, clearing file
 * context through a callback, or adding open files, and unknown ids are logged as warnings.
 * Submission goes through an EditInputController built around this same component, and dispose
 * releases the popup controller.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.edit.session.EditSessionController
import com.github.cyvotia.agent.edit.session.listener.EditSessionCreateRequestListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.style.Style
import com.github.cyvotia.template.PromptTemplatePopupController
import com.github.cyvotia.template.PromptTemplateScope
import com.github.cyvotia.ui.Font
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.observable.util.whenTextChanged
import com.intellij.ui.components.JBTextArea
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

class CopilotEditInputTextArea(
    private val editSessionController: EditSessionController,
    private val placeholder: String = "Edit files in your workspace",
    private val clearInputCallback: (() -> Unit)? = null,
    private val addOpenFilesCallback: (() -> Unit)? = null,
    private val onSubmit: (String) -> Unit = { }
) : JBTextArea() {
    private val minimumWidth = 20
    private val log = GitHubLogger(CopilotEditInputTextArea::class.java)
    // Must be created before editInputController, which takes it. The callback lambda only runs
    // later, once both properties exist.
    private val promptTemplatePopupController = PromptTemplatePopupController(
        parentComponent = this,
        promptTemplateScopes = listOf(PromptTemplateScope.EditsPanel),
        onClientSideTemplateCallback = { templateId ->
            when (templateId) {
                "clear" -> clearInputAndStartNewSession()
                "clearFileContext" -> clearInputCallback?.invoke()
                "add_open_files" -> addOpenFilesCallback?.invoke()
                else -> log.warn("Unknown client-side template: $templateId")
            }
        }
    )
    internal val editInputController = EditInputController(
        textArea = this,
        editSessionController = editSessionController,
        promptTemplatePopupController = promptTemplatePopupController,
        onSubmit = onSubmit
    )

    init {
        isOpaque = true
        isFocusable = true
        this.lineWrap = true
        this.wrapStyleWord = true

        this.font = Font.medium
        this.border = Style.Borders.chatInputTextAreaInternalBorder
        this.background = Style.Colors.InputArea.background
        this.accessibleContext.accessibleDescription = placeholder

        // Listen to text changes for prompt template matching
        this.document.whenTextChanged {
            val inputText = this.text
            promptTemplatePopupController.updateState(inputText)
        }
    }

    override fun paintComponent(graphics: Graphics) {
        super.paintComponent(graphics)
        // Drawn after super has painted, and only while the text is empty. An empty placeholder
        // turns this off.
        if (placeholder.isNotEmpty() && text.isEmpty()) {
            val g2d = graphics as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2d.font = Font.medium
            g2d.color = Style.Colors.DISABLED_TEXT
            // The font is set before graphics.fontMetrics is read, so the metrics are those of
            // Font.medium. The baseline is the top inset plus the max ascent, for example 4 + 12 =
            // 16, so the glyph tops sit at the inner border edge.
            g2d.drawString(
                placeholder,
                insets.left,
                graphics.fontMetrics.maxAscent + insets.top
            )
        }
    }

    // The width is pinned to 20 regardless of content, so layouts can shrink the area. The height
    // comes from super, or from the current height if super returns null.
    override fun getMinimumSize(): Dimension {
        val baseMinimum = super.getMinimumSize()
        return if (baseMinimum != null) {
            Dimension(minimumWidth, baseMinimum.height)
        } else {
            Dimension(minimumWidth, height)
        }
    }

    fun dispose() {
        promptTemplatePopupController.dispose()
    }

    // Order matters here: clearing the text fires the document listener, then the callback clears
    // context, the controller is synced to the now-empty text, and only then is a new-session
    // request published synchronously for the project.
    private fun clearInputAndStartNewSession() {
        if (text.isNotEmpty()) {
            text = ""
        }
        clearInputCallback?.invoke()
        editInputController.updateInput(text)
        ApplicationManager.getApplication().messageBus.syncPublisher(EditSessionCreateRequestListener.topic)
            .onEditSessionCreateRequest(editSessionController.editSessionManager.project)
    }
}
