/*
 * Shows a read-only diff between the editor's current file and a proposed document text, as two
 * CardLayout cards (side-by-side and unified) that a combo box switches between. The constructor
 * builds both viewers from one in-memory file and registers them for disposal. When the editor has
 * an inline chat, it ties this panel's lifetime to that chat and totals the changed characters. A
 * listener added at the end of init and removed in dispose inspects each edit before it lands.
 * When the typed text matches the trimmed difference of a diff change, it sends an
 * insert-code-block command to the conversation service.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertSource
import com.github.cyvotia.chat.inline.InlineChatService
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.diff.DiffContext
import com.intellij.diff.DiffRequestFactory
import com.intellij.diff.FrameDiffTool
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.tools.fragmented.UnifiedDiffViewer
import com.intellij.diff.tools.simple.SimpleDiffTool
import com.intellij.diff.tools.simple.SimpleDiffViewer
import com.intellij.diff.tools.util.base.DiffViewerListener
import com.intellij.diff.tools.util.base.HighlightPolicy
import com.intellij.diff.tools.util.base.IgnorePolicy
import com.intellij.diff.tools.util.base.TextDiffSettingsHolder
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.Disposer
import com.intellij.testFramework.LightVirtualFile
import java.awt.CardLayout
import javax.swing.JComponent
import javax.swing.JPanel

class DiffPanelContainer(
    val conversationService: ConversationService,
    val turnId: String?,
    val editor: Editor,
    updatedDocument: UpdatedDocument,
    private val log: Logger = GitHubLogger(DiffPanelContainer::class.java),
) : JPanel(CardLayout()), Disposable {
    /**
     * The editor must have a file, or the `!!` throws. The in-memory file carries that file's name
     * but holds the updated document text, so it becomes the right-hand side of both diffs.
     */
    private val diff = LightVirtualFile("inline-suggestion-${editor.file!!.name}", updatedDocument.text)
    var currentView: DiffView = DiffView.SIDE_BY_SIDE
    private val docListener: DocumentListener = createAiChangeListener(updatedDocument)
    var sideBySideDiffViewer: FrameDiffTool.DiffViewer? = null
    var unifiedDiffViewer: FrameDiffTool.DiffViewer? = null
    /**
     * Sum of the new-side lengths of all side-by-side changes. Init sets it only when an inline
     * chat exists; the document listener recomputes it on every edit.
     */
    var totalCharacters = 0

    init {
        border = Style.Borders.codeBlockOuterBorderNoTop
        isOpaque = false
        // Made read-only before the viewers are built, so the proposed side cannot be typed into.
        diff.isWritable = false
        sideBySideDiffViewer = sideBySideDiffComponent(editor, diff)
        unifiedDiffViewer = unifiedDiffComponent(editor, diff)
        // The unified viewer is registered here directly. The side-by-side viewer's disposable
        // children are registered below, and the viewer itself is registered only with the inline
        // chat.
        unifiedDiffViewer?.let { Disposer.register(this, it) }
        sideBySideDiffViewer?.let { add(it.component, DiffView.SIDE_BY_SIDE.diffName) }
        unifiedDiffViewer?.let { add(it.component, DiffView.UNIFIED.diffName) }
        // Called after both cards are added so the CardLayout knows the name it is asked to show.
        setDiffView(DiffView.SIDE_BY_SIDE)
        sideBySideDiffViewer?.component?.inAllChildren {
            if (it is Disposable) Disposer.register(this, it)
        }
        val inlineChat = InlineChatService.getInlineChat(editor)
        if (inlineChat != null) {
            Disposer.register(inlineChat, this)
            sideBySideDiffViewer?.let { diffViewer ->
                diffViewer.component.inAllChildren {
                    if (it is Disposable) Disposer.register(inlineChat, it)
                }
                Disposer.register(inlineChat, sideBySideDiffViewer!!)
                // The cast assumes SimpleDiffTool returned a SimpleDiffViewer. For example,
                // new-side ranges 10..14 and 30..33 give 4 + 3 = 7.
                totalCharacters =
                    (diffViewer as SimpleDiffViewer).diffChanges.sumOf { it.fragment.endOffset2 - it.fragment.startOffset2 }
            }
        }
        // Added last because the listener reads sideBySideDiffViewer, which must already be built.
        editor.document.addDocumentListener(docListener)
    }

    override fun dispose() {
        editor.document.removeDocumentListener(docListener)
    }

    private fun unifiedDiffComponent(editor: Editor, fullDiffFile: LightVirtualFile): UnifiedDiffViewer =
        UnifiedDiffViewer(
            InlineFullDiffContext(editor), DiffRequestFactory.getInstance().createFromFiles(
                editor.project!!,
                editor.virtualFile,
                fullDiffFile
            ) as DiffRequest
        ).also {
            it.init()
            clean(it)
        }

    private fun sideBySideDiffComponent(editor: Editor, fullDiffFile: LightVirtualFile): FrameDiffTool.DiffViewer =
        SimpleDiffTool.createComponent(
            InlineFullDiffContext(editor), DiffRequestFactory.getInstance().createFromFiles(
                editor.project!!,
                editor.virtualFile,
                fullDiffFile
            ) as DiffRequest
        ).also {
            it.init()
            clean(it)
            (it as? SimpleDiffViewer)?.let { viewer ->
                viewer.addListener(object : DiffViewerListener() {
                    // Once a rediff finds no changes, the banner is hidden on a later event-queue
                    // turn rather than inside the listener callback.
                    override fun onAfterRediff() {
                        if (viewer.diffChanges.isEmpty()) {
                            ApplicationManager.getApplication().invokeLater {
                                it.hideWarningBanner()
                            }
                        }
                    }
                })
            }
        }

    /**
     * Each call builds a new combo box whose items are the two card names.
     */
    fun getDiffPicker(): ComboBox<String> = ComboBox(
        arrayOf(
            DiffView.SIDE_BY_SIDE.diffName,
            DiffView.UNIFIED.diffName
        )
    ).also { cb ->
        cb.addActionListener {
            // The item is always one of the enum names, so fromDiffName finds a match.
            val selected = cb.selectedItem as String
            setDiffView(DiffView.fromDiffName(selected))
        }
    }

    private fun setDiffView(view: DiffView) {
        currentView = view
        val cardLayout = layout as CardLayout
        cardLayout.show(this, view.diffName)
    }

    /**
     * Walks a fixed nesting of child components. If the nesting differs, the resulting exception
     * is caught and the banner stays visible.
     */
    fun FrameDiffTool.DiffViewer.hideWarningBanner() {
        try {
            // The banner is the last child inside the viewer's first nested panel
            (((this.component.components.first()
                    as JComponent).components.first()
                    as JComponent).components.last()
                    as JComponent).isVisible = false
        } catch (e: Exception) {
            log.trace("Unable to hide warning banner", e)
        }
    }

    private fun createAiChangeListener(updatedDocument: UpdatedDocument): DocumentListener {
        return object : DocumentListener {
            /**
             * Runs before the edit is applied, so editor.document.text is still the old text and
             * the side-1 offsets index into it.
             */
            override fun beforeDocumentChange(event: DocumentEvent) {
                // Map each trimmed change to its new text from the UpdatedDocument
                totalCharacters = 0
                // Built with associate, so if two changes trim to the same key, the later change
                // wins.
                val diff = (sideBySideDiffViewer as SimpleDiffViewer).diffChanges.associate {
                    val editorText = editor.document.text
                    val oldFragment = editorText.substring(it.fragment.startOffset1, it.fragment.endOffset1)
                    val newFragment = updatedDocument.text.substring(it.fragment.startOffset2, it.fragment.endOffset2)
                    // This runs for every change on every document edit; the count is reset
                    // before each edit.
                    totalCharacters += newFragment.length
                    // Trim the characters both fragments share and match the edit against the rest
                    Pair(trimCommonCharacters(oldFragment, newFragment).trim(), newFragment)
                }
                // Matches the inserted text by content. Example: old "foo(1)" and new "foo(2)"
                // give the key "2", so typing "2" yields editText "foo(2)".
                val newFragmentText = event.newFragment.toString().trim()
                val editText = diff[newFragmentText]
                if (editText != null) {
                    if (turnId != null) {
                        val response = conversationService.insertCodeBlock(
                            InsertCodeBlockCommand(
                                conversationService.sessionController.session.source.rpcValue,
                                turnId,
                                0,
                                editText.length,
                                totalCharacters,
                                false,
                                InsertSource.DIFF.rpcValue,
                            )
                        )
                        // Only a non-null response returns early. When turnId is null or the
                        // service returns null, control reaches the log line below.
                        if (response != null) return // Successfully inserted
                    }
                    log.error("TurnId is null")
                }
            }
        }
    }

    enum class DiffView(val diffName: String) {
        SIDE_BY_SIDE("Side-by-side viewer"),
        UNIFIED("Unified viewer"), ;

        companion object {
            /**
             * Throws NoSuchElementException when no entry has the given name.
             */
            fun fromDiffName(diffName: String): DiffView = entries.first { it.diffName == diffName }
        }
    }

    /**
     * Reports no window focus and seeds the diff settings with line-level highlighting, whitespace
     * ignored, zero context lines and folding not expanded by default.
     */
    private class InlineFullDiffContext(val editor: Editor) : DiffContext() {
        override fun isFocusedInWindow() = false

        override fun requestFocusInWindow() = Unit

        override fun getProject(): Project = editor.project!!

        override fun isWindowFocused() = false

        init {
            putUserData(TextDiffSettingsHolder.TextDiffSettings.KEY, TextDiffSettingsHolder.TextDiffSettings().apply {
                highlightPolicy = HighlightPolicy.BY_LINE
                ignorePolicy = IgnorePolicy.IGNORE_WHITESPACES
                contextRange = 0
                isExpandByDefault = false
            })
        }
    }

    companion object {
        /**
         * Returns the part of newText left after removing the longest common prefix, then the
         * longest common suffix that does not overlap that prefix. Example: old "abcXdef" and new
         * "abcYZdef" stop the prefix at 3 and the suffix when newEnd is 4, giving "YZ". Identical
         * or empty new text gives "".
         */
        fun trimCommonCharacters(oldText: String, newText: String): String {
            var start = 0
            var oldEnd = oldText.length - 1
            var newEnd = newText.length - 1

            // The bounds checks stop the prefix at the end of the shorter string.
            while (start <= newEnd && start < oldText.length && oldText[start] == newText[start]) start++
            while (newEnd >= start && oldEnd >= start && oldText[oldEnd] == newText[newEnd]) {
                oldEnd--
                newEnd--
            }
            return newText.substring(start, newEnd + 1)
        }

    }
}
