/*
 * Renders one assistant chat reply, with a toolbar of message actions and, when the reply carries
 * a full diff, an inline diff view that the user can flip to and from the text. The toolbar holds
 * copy, retry, rating and two buttons that swap the message text with the diff. onNoMoreUpdates
 * builds the diff panel through setFullUpdateDocument, which stacks the original center content
 * above a hidden diff panel. toggleShownCenterContent relies on that stack being the first child
 * of messageCenterContent. Diff viewer listeners enable the toggle while changes remain and switch
 * it to an "Accepted" state once none are left.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.message.codeblock.diff.CodeBlockDiffComponentFactory
import com.github.cyvotia.chat.message.codeblock.diff.DiffControlsComponent
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer
import com.github.cyvotia.chat.message.codeblock.diff.DiffPanelContainer.DiffView
import com.github.cyvotia.diff.BuiltInDiffService
import com.github.cyvotia.github.feature.FeatureTooltip
import com.github.cyvotia.github.feature.showAbove
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.diff.util.Side
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Container
import java.awt.FlowLayout
import javax.swing.JPanel
import org.jdesktop.swingx.VerticalLayout

/**
 * The retry button is visible only while this is the last message. The toggle-diff button is
 * placed in the toolbar only when isPanelView is false.
 */
class CopilotMessageComponent(
    chatMessage: ChatMessage,
    retryMessage: RetryMessage = RetryMessage { },
    conversationService: ConversationService,
    project: Project,
    isPanelView: Boolean = true,
    separatorColor: JBColor = Style.Colors.separators,
    /** Whether this is the first message in the conversation */
    first: Boolean = false,
    /** Whether this is the last message in the conversation */
    last: Boolean = false,
) :
    MessageComponent(chatMessage, conversationService, project, first, isPanelView, separatorColor) {

    val typeWriter = TypeWriter(this)
    var offset: Int = 0

    // Stays null until setFullUpdateDocument runs with at least one updated document; the
    // listeners and the apply-all action assume it is set.
    internal var diffComponent: DiffPanelContainer? = null

    // Created disabled; enableDiffView turns it on only after a diff panel has been built.
    internal val toggleButton: ActionButton = toggleDiffViewButton()

    private val showCodeButton: ActionButton = showCodeActionButton()

    private val copyMarkdownContentsAction = CopyMarkdownContentsAction(chatMessage)

    private val copyMarkdownContentsActionButton = actionButton(copyMarkdownContentsAction).apply {
        border = Style.Borders.actionButtonBorderRight
    }

    private val retryMessageActionButton = actionButton(RetryMessageAction(this, retryMessage)).apply {
        border = Style.Borders.actionButtonBorderRight
        isVisible = last
    }

    // The setter keeps the retry button's visibility in step with this flag, so moving the "last"
    // marker to a newer message hides retry here.
    var last: Boolean = last
        set(value) {
            field = value
            retryMessageActionButton.isVisible = value
        }

    init {
        val actionsToolbar = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            if (!isPanelView) {
                add(toggleButton)
            }
            // Hidden at first, so at most one of the show-code and toggle-diff buttons is shown;
            // toggleShownButton then swaps them.
            showCodeButton.isVisible = false
            add(showCodeButton)
            add(copyMarkdownContentsActionButton)
            border = Style.Borders.actionButtonBorderRight
            add(retryMessageActionButton)
            border = Style.Borders.actionButtonBorderRight
            add(ratingPanel(chatMessage, conversationService))
        }

        replaceActionPanels(actionsToolbar, developerActionPanel(chatMessage))

        // Only ever shows the step panel; it is never hidden here when steps are empty.
        if (chatMessage.steps.isNotEmpty()) {
            stepPanel.isVisible = true
        }

        retryMessageAction = retryMessage
    }

    // Flips both buttons at once. Starting with toggle visible and show-code hidden, one call
    // gives toggle hidden and show-code visible, and a second call restores the start.
    fun toggleShownButton() {
        toggleButton.isVisible = !toggleButton.isVisible
        showCodeButton.isVisible = !showCodeButton.isVisible
    }

    // Unlike toggleShownButton, this sets a fixed state, so it is correct even when the buttons'
    // visibility got out of step.
    fun showResponseControls() {
        toggleButton.isVisible = true
        showCodeButton.isVisible = false
    }

    private fun enableDiffView() {
        toggleButton.isEnabled = true

        if (!isPanelView) {
            showTooltip()
        }
    }

    // Shown while the diff is on screen; pressing it swaps back to the text and the buttons, the
    // mirror of toggleDiffViewButton.
    private fun showCodeActionButton(): ActionButton {
        val showCodeAction = CopilotBundle.get("copilot.chat.inline.show.code.action")
        val showCodeDesc = CopilotBundle.get("copilot.chat.inline.show.code.action.description")
        val notebookEditorIcon = AllIcons.Toolwindows.ToolWindowMessages

        return actionButton(object : AnAction(showCodeAction, showCodeDesc, notebookEditorIcon) {
            override fun actionPerformed(e: AnActionEvent) {
                toggleShownCenterContent()
                toggleShownButton()
            }
        })
    }

    private fun toggleDiffViewButton(): ActionButton {
        val showDiffAction = CopilotBundle.get("copilot.chat.inline.show.diff.action")
        val showDiffDesc = CopilotBundle.get("copilot.chat.inline.show.diff.action.description")
        val notebookEditorIcon = AllIcons.Actions.Diff

        return actionButton(object : AnAction(showDiffAction, showDiffDesc, notebookEditorIcon) {
            override fun actionPerformed(e: AnActionEvent) {
                toggleShownCenterContent()
                toggleShownButton()
            }
        }).apply {
            isEnabled = false
        }
    }

    // Does nothing unless the message carries a full diff. The write action wraps building the
    // diff component, which reads the editor and the updated documents.
    override fun onNoMoreUpdates() {
        chatMessage.fullDiff?.let {
            ApplicationManager.getApplication().runWriteAction {
                setFullUpdateDocument(chatMessage.fullDiff!!.editor, chatMessage.fullDiff!!.updatedDocuments, object : DiffViewerListener() {
                    override fun onAfterRediff() {
                        // Assumes the side-by-side viewer exists and is a SimpleDiffViewer; the
                        // cast throws otherwise.
                        val diffViewer = diffComponent!!.sideBySideDiffViewer as SimpleDiffViewer
                        toggleButton.isEnabled = diffViewer.diffChanges.isEmpty().not()

                        if (diffViewer.diffChanges.isEmpty()) {
                            // Queue a task to update the IntelliJ Swing UI
                            ApplicationManager.getApplication().invokeLater {
                                toggleButton.presentation.icon = CopilotIcons.GreenCheckmark
                                toggleButton.presentation.text = "Accepted"

                                // Remove the listener
                                diffViewer.removeListener(this)
                                showResponseControls()
                            }
                        }
                    }
                })
            }
        }
    }

    // Only ever enables the copy and retry buttons; an empty message leaves them in whatever state
    // they had.
    override fun updateActions() {
        if (chatMessage.content.isNotEmpty()) {
            copyMarkdownContentsActionButton.presentation.isEnabled = true
            retryMessageActionButton.presentation.isEnabled = true
        }
    }

    private fun setFullUpdateDocument(
        editor: Editor,
        updatedDocuments: List<UpdatedDocument>,
        diffViewerListener: DiffViewerListener
    ) {
        // With no documents, nothing is built: diffComponent keeps its old value and the toggle
        // button stays disabled.
        if (updatedDocuments.isEmpty()) {
            return
        }

        diffComponent =
            CodeBlockDiffComponentFactory.createDiffComponent(
                conversationService,
                chatMessage.turnId,
                editor,
                updatedDocuments,
            )

        // Get the layout manager of the message center content
        val layout = messageCenterContent.layout as BorderLayout

        // Retrieve the current component in the center
        val currentCenterComponent = layout.getLayoutComponent(BorderLayout.CENTER)

        // A local non-null alias, so the lines below avoid repeated !! on the field.
        val diffComponent = diffComponent!!

        val applyActions = listOf(
            applyAllButton(diffComponent),
            openInTabButton(editor, updatedDocuments)
        )

        // The controls get the apply-all and open-in-tab buttons, in that order, plus the picker
        // that switches between diff views.
        val diffControls = DiffControlsComponent(applyActions.toTypedArray(), this.diffComponent!!.getDiffPicker())
        val diffPanel = JPanel(BorderLayout()).apply {
            add(diffControls, BorderLayout.NORTH)
            add(diffComponent, BorderLayout.CENTER)
            border = Style.Borders.codeBlockOuterBorderNoVerticals
        }

        // Stack the current center component above the diff panel
        val verticalPanel = JPanel(VerticalLayout()).apply {
            add(currentCenterComponent)
            add(diffPanel)
        }

        // Set the enabled state of the toggle button
        diffComponent.sideBySideDiffViewer?.run {
            val diffViewer = this as SimpleDiffViewer
            diffViewer.addListener(createDiffViewerListener(diffViewer))
        }
        diffComponent.unifiedDiffViewer?.run {
            val diffViewer = this as UnifiedDiffViewer
            diffViewer.addListener(createDiffViewerListener(diffViewer))
        }

        // Add the new vertical panel to the center of the message center content
        messageCenterContent.add(verticalPanel, BorderLayout.CENTER)

        // Hidden until the user presses the toggle, so the message text is what shows first.
        diffPanel.isVisible = false

        enableDiffView()
    }

    // Takes Any so that one body serves both viewer types. For an unknown type, hasChanges is
    // false, which takes the accepted path.
    private fun createDiffViewerListener(viewer: Any) = object : DiffViewerListener() {
        override fun onAfterRediff() {
            // A unified viewer can report null changes; hasChanges is then null, and the button is
            // left unchanged and the accepted step is skipped.
            val hasChanges: Boolean? = when (viewer) {
                is SimpleDiffViewer -> viewer.diffChanges.isEmpty().not()
                is UnifiedDiffViewer -> viewer.diffChanges?.isEmpty()?.not()
                else -> false
            }

            hasChanges?.let {
                toggleButton.isEnabled = hasChanges
            }

            // Only a definite "no changes" marks the response accepted; for example, after the
            // last hunk is applied, diffChanges is empty and hasChanges is false.
            if (hasChanges == false) {
                // Queue a task to update the IntelliJ Swing UI
                ApplicationManager.getApplication().invokeLater {
                    toggleButton.presentation.icon = CopilotIcons.GreenCheckmark
                    toggleButton.presentation.text = "Accepted"

                    // Remove the listener
                    when (viewer) {
                        is SimpleDiffViewer -> viewer.removeListener(this)
                        is UnifiedDiffViewer -> viewer.removeListener(this)
                    }
                    showResponseControls()
                }
            }
        }
    }

    // Shown only from enableDiffView, and there only when isPanelView is false.
    private fun showTooltip() = FeatureTooltip.inlineDiffableResponse.showAbove(toggleButton)

    private fun applyAllButton(diffComponent: DiffPanelContainer): ActionButton {
        val text = CopilotBundle.get("copilot.chat.inline.apply.all.diffs.action")
        val description = CopilotBundle.get("copilot.chat.inline.apply.all.diffs.action.description")

        return ApplyAllDiffsActionButton(
            diffComponent,
            object : AnAction(
                text,
                description,
                AllIcons.Diff.ApplyNotConflictsRight
            ) {
                // The listeners are registered when the action is created, so the enabled flag
                // follows every later rediff of either viewer.
                init {
                    diffComponent.sideBySideDiffViewer?.run {
                        val diffViewer = this as SimpleDiffViewer
                        diffViewer.addListener(object : DiffViewerListener() {
                            override fun onAfterRediff() {
                                // An empty change list clears the flag and, below, toggles the
                                // center content back to the full message.
                                isEnabled = diffViewer.diffChanges.isEmpty().not()
                                if (!isEnabled) {
                                    // When there are no diffs, show the chat message in full
                                    toggleShownCenterContent()
                                }
                            }
                        })
                    }

                    diffComponent.unifiedDiffViewer?.run {
                        val diffViewer = this as UnifiedDiffViewer
                        diffViewer.addListener(object : DiffViewerListener() {
                            override fun onAfterRediff() {
                                // A null change list on the unified viewer counts as no changes.
                                isEnabled = diffViewer.diffChanges?.isEmpty()?.not() ?: false
                                if (!isEnabled) {
                                    // When there are no diffs, show the chat message in full
                                    toggleShownCenterContent()
                                }
                            }
                        })
                    }
                }

                override fun actionPerformed(e: AnActionEvent) {
                    val project = diffComponent.editor.project
                    // A single write command wraps every replacement, so all of them happen within
                    // one command.
                    WriteCommandAction.runWriteCommandAction(project) {
                        // Only the viewer matching the current view is changed; the !! on each
                        // branch assumes that viewer exists.
                        when (diffComponent.currentView) {
                            DiffView.SIDE_BY_SIDE -> {
                                diffComponent.sideBySideDiffViewer!!.run {
                                    val diffViewer = this as SimpleDiffViewer
                                    // Make a copy of the diffs to prevent concurrent modification exception
                                    diffViewer.diffChanges.toList().forEach { change ->
                                        diffViewer.replaceChange(change, Side.RIGHT)
                                    }
                                }
                            }

                            DiffView.UNIFIED -> {
                                diffComponent.unifiedDiffViewer!!.run {
                                    val diffViewer = this as UnifiedDiffViewer
                                    // Make a copy of the diffs to prevent concurrent modification exception
                                    diffViewer.diffChanges?.toList()?.forEach { change ->
                                        diffViewer.replaceChange(change, Side.RIGHT)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    // Opens a separate diff of the editor's file against the updated text, outside the chat panel.
    private fun openInTabButton(
        editor: Editor,
        updatedDocuments: List<UpdatedDocument>
    ): ActionButton {
        val text = CopilotBundle.get("copilot.chat.inline.open.diff.tab.action")
        val description = CopilotBundle.get("copilot.chat.inline.open.diff.tab.action.description")

        return actionButton(
            object : AnAction(
                text,
                description,
                CopilotIcons.Expand
            ) {
                override fun actionPerformed(e: AnActionEvent) {
                    // Returns silently when the editor has no backing file or there is no updated
                    // document.
                    val file = editor.virtualFile ?: return
                    // Only the first updated document is shown; any others in the list are
                    // ignored.
                    val updatedDocument = updatedDocuments.firstOrNull() ?: return
                    BuiltInDiffService.getInstance(project).showDiff(file, updatedDocument.text, forceNewDiffView = true)
                }
            }
        )
    }

    /**
     * Toggle the visibility of the children of the first component
     * in the message center content.
     */
    internal fun toggleShownCenterContent() {
        // Assumes messageCenterContent has at least one child and that the first one is a
        // Container, such as the stack built in setFullUpdateDocument.
        val component = messageCenterContent.components[0]
        component as Container
        component.components.forEach {
            it.isVisible = !it.isVisible
        }
        // The revalidate and repaint calls let the layout pick up the changed visibility at once.
        messagePanel.revalidate()
        messagePanel.repaint()
    }
}
