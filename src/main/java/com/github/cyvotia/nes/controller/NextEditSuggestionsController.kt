/*
 * Shows one next-edit suggestion at a time in an IntelliJ editor. If the target lines are on
 * screen, it shows a popup beside the start line with a gutter icon and line highlights. Otherwise
 * it shows a jump popup centred near the bottom of the editor. showSuggestion resets state and
 * defers display to the UI thread, while applySuggestion either scrolls to the suggestion and then
 * shows the normal popup, or writes the text into the document from a pooled thread and asks the
 * manager for the next suggestion. Explicit hides, switching to another editor, closing this file
 * and scrolling the target out of view all end in forceClosePopups. The isDisposing flag and
 * identity checks against activeSuggestion stop deferred UI work from acting on a suggestion that
 * was replaced or closed.
 */
package com.github.cyvotia.nes.controller

import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.nes.service.NextEditSuggestionsTelemetryService
import com.github.cyvotia.nes.ui.NextEditSuggestionsGutterIconRenderer
import com.github.cyvotia.nes.ui.NextEditSuggestionsJumpPopupComponent
import com.github.cyvotia.nes.ui.NextEditSuggestionsLineHighlighter
import com.github.cyvotia.nes.ui.NextEditSuggestionsPopupComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.EditorFactoryEvent
import com.intellij.openapi.editor.event.EditorFactoryListener
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint

import java.awt.Point

/**
 * Holds at most one active suggestion, with its popups, gutter highlighter and scroll listener,
 * for the single editor it was built with; the constructor subscribes to file editor events for
 * that editor's project.
 */
class NextEditSuggestionsController(private val editor: Editor) {

    /**
     * Telemetry moves from NONE to SHOWN when the main popup appears, then to ACCEPTED or
     * REJECTED; each sender checks the prior state, so shown is sent only from NONE and accepted
     * or rejected only from SHOWN.
     */
    private enum class TelemetryState {
        NONE,
        SHOWN,
        ACCEPTED,
        REJECTED
    }

    private var activePopup: JBPopup? = null
    private var activeJumpPopup: JBPopup? = null
    private var activeSuggestion: NextEditSuggestionsResult.NextEditSuggestions? = null
    private var telemetryState: TelemetryState = TelemetryState.NONE
    private var gutterIconHighlighter: RangeHighlighter? = null
    private val lineHighlighter = NextEditSuggestionsLineHighlighter(editor)
    private var activeMenuPopup: JBPopup? = null
    /**
     * True when the suggestion's lines were off screen at showSuggestion time; it decides whether
     * applySuggestion scrolls or edits.
     */
    private var isJumpMode = false
    /**
     * Set by forceClosePopups and cleared only by showSuggestion, so after any close the public
     * methods and pending blocks that check it do nothing until a new suggestion arrives.
     */
    private var isDisposing = false

    private val telemetryService = NextEditSuggestionsTelemetryService.getInstance()

    /**
     * Registered only while the main popup is shown, so the popup can follow scrolling.
     */
    private var scrollListener: VisibleAreaListener? = null

    init {
        setupFileEditorListener()
    }

    /**
     * Closing the previous popups sets isDisposing, which is reset right after so that this
     * suggestion's deferred display can run.
     */
    fun showSuggestion(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        forceClosePopups()
        activeSuggestion = suggestion
        telemetryState = TelemetryState.NONE
        isDisposing = false

        // An off-screen suggestion first shows a jump popup; accepting it scrolls there
        val isSuggestionVisible = isSuggestionVisible(suggestion)
        isJumpMode = !isSuggestionVisible

        // Visibility is measured now, before the deferral; the block checks identity with !== so
        // that a newer suggestion or a close in between cancels this display.
        invokeLater {
            if (isDisposing || activeSuggestion !== suggestion) return@invokeLater
            if (isSuggestionVisible) {
                createAndShowPopup()
                showGutterIcon(suggestion)
                lineHighlighter.showHighlighters(suggestion)
            } else {
                createAndShowJumpPopup()
                logger<NextEditSuggestionsController>().info("Suggestion range not visible, showing jump popup")
            }
        }
    }

    /**
     * In jump mode the first apply only scrolls to the target; a second apply, once the normal
     * popup is up, performs the edit.
     */
    fun applySuggestion() {
        if (isDisposing) return

        val suggestion = activeSuggestion ?: return

        if (isJumpMode) {
            jumpToSuggestion(suggestion)
        } else {
            // Sending accepted first moves the state out of SHOWN, and forceClosePopups nulls
            // activePopup, so the popup's onClosed handler neither reports a rejection nor clears
            // state.
            sendAcceptedTelemetry()
            forceClosePopups()

            // applySuggestionToEditor blocks this pooled thread with invokeAndWait, so
            // scheduleNextSuggestion runs only after the write command has finished and the caret
            // has moved.
            ApplicationManager.getApplication().executeOnPooledThread {
                applySuggestionToEditor(suggestion)
                scheduleNextSuggestion()
            }
        }
    }

    /**
     * A rejection is reported only if the main popup reached SHOWN; dismissing a jump popup that
     * was never accepted sends nothing.
     */
    fun hidePopup() {
        if (isDisposing) return

        sendRejectedTelemetry()
        forceClosePopups()
    }

    /**
     * isDisposing is set before cancelling so that pending blocks that check it see the closing
     * state; activeSuggestion itself is left in place.
     */
    private fun forceClosePopups() {
        isDisposing = true

        activePopup?.takeIf { !it.isDisposed }?.cancel()
        activeJumpPopup?.takeIf { !it.isDisposed }?.cancel()
        activeMenuPopup?.takeIf { !it.isDisposed }?.cancel()

        removeScrollListener()

        activePopup = null
        activeJumpPopup = null
        activeMenuPopup = null

        hideGutterIcon()
        lineHighlighter.hideHighlighters()
    }

    /**
     * Any of the three popups counts, including a menu popup registered from outside through
     * setActiveMenuPopup.
     */
    fun isVisible(): Boolean {
        if (isDisposing) return false
        return activePopup?.let { !it.isDisposed && it.isVisible } == true ||
                activeMenuPopup?.let { !it.isDisposed && it.isVisible } == true ||
                activeJumpPopup?.let { !it.isDisposed && it.isVisible } == true
    }

    /**
     * The menu popup is only stored here; forceClosePopups cancels it together with the others.
     */
    fun setActiveMenuPopup(menuPopup: JBPopup?) {
        activeMenuPopup = menuPopup
    }

    /**
     * The editor factory listener uses the message bus connection as its parent disposable, so
     * releasing this editor disposes both the connection and that listener. Without a project
     * nothing is subscribed.
     */
    private fun setupFileEditorListener() {
        val project = editor.project ?: return
        val connection = project.messageBus.connect()
        EditorFactory.getInstance().addEditorFactoryListener(object : EditorFactoryListener {
            override fun editorReleased(event: EditorFactoryEvent) {
                if (event.editor == editor) {
                    Disposer.dispose(connection)
                }
            }
        }, connection)
        connection.subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                override fun selectionChanged(event: FileEditorManagerEvent) {
                    // A null newEditor, as when every editor is closed, is ignored here;
                    // fileClosed covers closing this editor's own file.
                    if (event.newEditor != null && event.newEditor != editor) {
                        hidePopup()
                    }
                }

                override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                    val editorFile = FileDocumentManager.getInstance().getFile(editor.document)
                    if (editorFile == file) {
                        hidePopup()
                    }
                }
            }
        )
    }

    private fun isSuggestionVisible(suggestion: NextEditSuggestionsResult.NextEditSuggestions): Boolean {
        val range = suggestion.range
        val visibleArea = editor.scrollingModel.visibleArea
        val startVisible = editor.xyToLogicalPosition(Point(0, visibleArea.y)).line
        val endVisible = editor.xyToLogicalPosition(
            Point(0, visibleArea.y + visibleArea.height)
        ).line

        return range.end.line >= startVisible && range.start.line <= endVisible
    }

    /**
     * An out-of-range start line leaves no popup, no scroll listener and no shown telemetry.
     */
    private fun createAndShowPopup() {
        val suggestion = activeSuggestion ?: return
        val startPosition = LogicalPosition(
            suggestion.range.start.line,
            suggestion.range.start.character
        )

        if (!isValidPosition(startPosition)) {
            return
        }

        val popup = createPopup(suggestion)
        activePopup = popup

        val popupPosition = calculatePopupPosition(startPosition)
        popup.show(RelativePoint(editor.contentComponent, popupPosition))

        setupScrollListener()
        sendShownTelemetry()
    }

    /**
     * Only the line is checked; the column may lie past the line's end, since a logical position
     * allows that.
     */
    private fun isValidPosition(position: LogicalPosition): Boolean {
        val document = editor.document
        return position.line >= 0 && position.line < document.lineCount
    }

    /**
     * Unlike isSuggestionVisible, this tests a single line rather than range overlap.
     */
    private fun isPositionVisible(position: LogicalPosition): Boolean {
        val visibleArea = editor.scrollingModel.visibleArea
        val startVisible = editor.xyToLogicalPosition(Point(0, visibleArea.y)).line
        val endVisible = editor.xyToLogicalPosition(
            Point(0, visibleArea.y + visibleArea.height)
        ).line

        return position.line >= startVisible && position.line <= endVisible
    }

    /**
     * The popup takes no focus and ignores outside clicks, other windows and the cancel key, so
     * typing stays in the editor and closing is driven by this controller; only window
     * deactivation cancels it directly.
     */
    private fun createPopup(suggestion: NextEditSuggestionsResult.NextEditSuggestions): JBPopup {
        val project = editor.project ?: throw IllegalStateException("No project")

        val content = NextEditSuggestionsPopupComponent(suggestion, project, editor)

        return JBPopupFactory.getInstance()
            .createComponentPopupBuilder(content, null)
            .setFocusable(false)
            .setRequestFocus(false)
            .setShowBorder(false)
            .setShowShadow(true)
            .setCancelOnClickOutside(false)
            .setCancelOnOtherWindowOpen(false)
            .setCancelOnWindowDeactivation(true)
            .setCancelKeyEnabled(false)
            .setMovable(false)
            .createPopup()
            .apply {
                addListener(object : JBPopupListener {
                    override fun onClosed(event: LightweightWindowEvent) {
                        invokeLater {
                            // Only clean up if this popup is still the active one
                            if (activePopup == this@apply) {
                                // A close that leaves activePopup set, such as window
                                // deactivation, counts as a rejection and drops the suggestion;
                                // closes through forceClosePopups have already nulled activePopup
                                // and skip this.
                                if (telemetryState == TelemetryState.SHOWN) {
                                    activeSuggestion?.uuid?.let { uuid ->
                                        telemetryService.sendRejected(uuid)
                                    }
                                }
                                hideGutterIcon()
                                lineHighlighter.hideHighlighters()
                                activePopup = null
                                activeSuggestion = null
                                telemetryState = TelemetryState.NONE
                            }
                        }
                    }
                })
            }
    }

    /**
     * No close listener is attached, and unlike the main popup it is not set to cancel on window
     * deactivation.
     */
    private fun createAndShowJumpPopup() {
        val jumpContent = NextEditSuggestionsJumpPopupComponent()

        val jumpPopup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(jumpContent, null)
            .setFocusable(false)
            .setRequestFocus(false)
            .setShowBorder(false)
            .setShowShadow(true)
            .setCancelOnClickOutside(false)
            .setCancelOnOtherWindowOpen(false)
            .setCancelKeyEnabled(false)
            .setMovable(false)
            .createPopup()

        activeJumpPopup = jumpPopup

        val editorComponent = editor.component
        val popupWidth = jumpContent.preferredSize.width
        // Example: a component 800 px wide and a popup 200 px wide give x = 300; y sits 60 px
        // above the component's bottom edge.
        val x = (editorComponent.width / 2) - (popupWidth / 2)
        val y = editorComponent.height - 60

        jumpPopup.show(RelativePoint(editorComponent, Point(x, y)))
    }

    /**
     * Example: for the line "  foo();   " with start column 3, the trimmed length is 8 and max(8,
     * 3) = 8. The popup then sits 10 px right of column 8, while a start column beyond the text,
     * such as 12, would win instead.
     */
    private fun calculatePopupPosition(position: LogicalPosition): Point {
        val document = editor.document
        val lineStartOffset = document.getLineStartOffset(position.line)
        val lineEndOffset = document.getLineEndOffset(position.line)
        val lineText = document.getText(TextRange(lineStartOffset, lineEndOffset))
        // Place the popup past the end of the line's visible content
        val lineEndColumn = lineText.trimEnd().length
        val startColumn = maxOf(lineEndColumn, position.column)

        val adjustedPosition = LogicalPosition(position.line, startColumn)
        val visualPosition = editor.logicalToVisualPosition(adjustedPosition)
        val point = editor.visualPositionToXY(visualPosition)
        point.translate(10, 0)
        return point
    }

    /**
     * Removing any earlier listener first keeps at most one registered per controller.
     */
    private fun setupScrollListener() {
        removeScrollListener()

        scrollListener = object : VisibleAreaListener {
            override fun visibleAreaChanged(e: VisibleAreaEvent) {
                updatePopupPosition()
            }
        }

        editor.scrollingModel.addVisibleAreaListener(scrollListener!!)
    }

    private fun removeScrollListener() {
        scrollListener?.let {
            editor.scrollingModel.removeVisibleAreaListener(it)
        }
        scrollListener = null
    }

    /**
     * The whole suggestion is hidden, with rejection telemetry, once the start line leaves the
     * view or the computed anchor falls outside the content component's visible rectangle, for
     * example after scrolling a long line sideways.
     */
    private fun updatePopupPosition() {
        val popup = activePopup ?: return
        val suggestion = activeSuggestion ?: return

        if (!popup.isDisposed && popup.isVisible) {
            val startPosition = LogicalPosition(
                suggestion.range.start.line,
                suggestion.range.start.character
            )

            if (isValidPosition(startPosition) && isPositionVisible(startPosition)) {
                val newPoint = calculatePopupPosition(startPosition)
                val editorRect = editor.contentComponent.visibleRect

                if (newPoint.x >= editorRect.x && newPoint.x <= editorRect.x + editorRect.width &&
                    newPoint.y >= editorRect.y && newPoint.y <= editorRect.y + editorRect.height) {
                    popup.setLocation(RelativePoint(editor.contentComponent, newPoint).screenPoint)
                } else {
                    hidePopup()
                }
            } else {
                hidePopup()
            }
        }
    }

    /**
     * Offsets are the line start plus the character column, clamped to the document. Example: with
     * a document 100 long, a computed start of 95 and end of 120 replace 95..100. A line index
     * past the document makes getLineStartOffset throw before replaceString runs; the exception is
     * caught and logged.
     */
    private fun applySuggestionToEditor(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        ApplicationManager.getApplication().invokeAndWait {
            try {
                WriteCommandAction.runWriteCommandAction(editor.project) {
                    val document = editor.document
                    val range = suggestion.range

                    val startOffset = document.getLineStartOffset(range.start.line) +
                            range.start.character
                    val endOffset = document.getLineStartOffset(range.end.line) +
                            range.end.character

                    val safeStartOffset = startOffset.coerceIn(0, document.textLength)
                    val safeEndOffset = endOffset.coerceIn(safeStartOffset, document.textLength)

                    document.replaceString(safeStartOffset, safeEndOffset, suggestion.text)

                    // The caret ends just after the inserted text, and scheduleNextSuggestion then
                    // uses that offset for the next request.
                    editor.caretModel.moveToOffset(safeStartOffset + suggestion.text.length)
                }

                logger<NextEditSuggestionsController>().info(
                    "Applied suggestion: ${suggestion.text.take(50)}..."
                )
            } catch (e: Exception) {
                logger<NextEditSuggestionsController>().warn("Failed to apply suggestion", e)
            }
        }
    }

    /**
     * Only the jump popup is closed here; isDisposing stays false, so the suggestion remains
     * active across the scroll.
     */
    private fun jumpToSuggestion(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        activeJumpPopup?.takeIf { !it.isDisposed }?.cancel()
        activeJumpPopup = null

        invokeLater {
            try {
                val position = LogicalPosition(
                    suggestion.range.start.line,
                    suggestion.range.start.character
                )

                if (isValidPosition(position)) {
                    editor.caretModel.moveToLogicalPosition(position)
                    editor.scrollingModel.scrollToCaret(ScrollType.CENTER)

                    // This nested deferral runs after the scroll request. It is skipped if the
                    // suggestion was replaced or closed meanwhile, and it clears jump mode so the
                    // next apply edits the document.
                    ApplicationManager.getApplication().invokeLater {
                        if (isDisposing || activeSuggestion !== suggestion) return@invokeLater
                        isJumpMode = false
                        createAndShowPopup()
                        showGutterIcon(suggestion)
                        lineHighlighter.showHighlighters(suggestion)
                    }
                }
            } catch (e: Exception) {
                logger<NextEditSuggestionsController>().warn("Failed to jump to suggestion", e)
            }
        }
    }

    /**
     * Runs later on the UI thread, and the caret offset is read at that moment.
     */
    private fun scheduleNextSuggestion() {
        ApplicationManager.getApplication().invokeLater {
            try {
                val manager = NextEditSuggestionsManager.getInstance()
                manager.fetchAndShowNextEditSuggestions(
                    editor,
                    editor.caretModel.offset
                )
            } catch (e: Exception) {
                logger<NextEditSuggestionsController>().warn("Failed to fetch next suggestions", e)
            }
        }
    }

    /**
     * Because it fires only from NONE, a suggestion reached through a jump is reported as shown
     * once, when its main popup first appears.
     */
    private fun sendShownTelemetry() {
        val uuid = activeSuggestion?.uuid ?: return
        if (telemetryState == TelemetryState.NONE) {
            telemetryService.sendShown(uuid)
            telemetryState = TelemetryState.SHOWN
        }
    }

    private fun sendAcceptedTelemetry() {
        val uuid = activeSuggestion?.uuid ?: return
        if (telemetryState == TelemetryState.SHOWN) {
            telemetryService.sendAccepted(uuid)
            telemetryState = TelemetryState.ACCEPTED
        }
    }

    private fun sendRejectedTelemetry() {
        val uuid = activeSuggestion?.uuid ?: return
        if (telemetryState == TelemetryState.SHOWN) {
            telemetryService.sendRejected(uuid)
            telemetryState = TelemetryState.REJECTED
        }
    }

    /**
     * The highlighter spans the whole start line; a start line outside the document leaves no
     * icon.
     */
    private fun showGutterIcon(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        hideGutterIcon()

        val document = editor.document
        val startLine = suggestion.range.start.line

        if (startLine >= 0 && startLine < document.lineCount) {
            val lineStartOffset = document.getLineStartOffset(startLine)
            val lineEndOffset = document.getLineEndOffset(startLine)
            val markupModel = editor.markupModel
            val gutterIconRenderer = NextEditSuggestionsGutterIconRenderer(editor, this)

            gutterIconHighlighter = markupModel.addRangeHighlighter(
                lineStartOffset,
                lineEndOffset,
                3000,
                null,
                HighlighterTargetArea.LINES_IN_RANGE
            ).apply {
                this.gutterIconRenderer = gutterIconRenderer
            }
        }
    }

    /**
     * A highlighter that is no longer valid is not removed from the markup model; the reference is
     * simply dropped.
     */
    private fun hideGutterIcon() {
        gutterIconHighlighter?.let {
            if (it.isValid) {
                editor.markupModel.removeHighlighter(it)
            }
        }
        gutterIconHighlighter = null
    }
}
