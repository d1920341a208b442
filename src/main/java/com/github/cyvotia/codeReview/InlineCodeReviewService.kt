package com.github.cyvotia.codeReview

import com.github.cyvotia.chat.conversation.agent.rpc.command.Position
import com.github.cyvotia.chat.conversation.agent.rpc.command.ReviewComment
import com.github.cyvotia.chat.conversation.agent.rpc.command.Selection
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.intellij.application.options.CodeStyle
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.util.messages.MessageBusConnection
import java.awt.Color
import java.util.concurrent.ConcurrentHashMap

/**
 * Inline Code Review Service
 *
 * Manages the display and navigation of inline code review components in the editor.
 */

@Service(Service.Level.PROJECT)
class InlineCodeReviewService(private val project: Project) : Disposable {

    companion object {
        fun getInstance(project: Project): InlineCodeReviewService =
            project.getService(InlineCodeReviewService::class.java)

        /**
         * Opens an inline review with the provided comments
         */
        fun openInlineReview(comments: List<ReviewComment>, project: Project) {
            getInstance(project).openInlineReview(comments)
        }

        /**
         * Shows the previous review comment
         */
        fun showPreviousReview(currentIndex: Int, project: Project) {
            getInstance(project).showPreviousReview(currentIndex)
        }

        /**
         * Shows the next review comment
         */
        fun showNextReview(currentIndex: Int, project: Project) {
            getInstance(project).showNextReview(currentIndex)
        }

        /**
         * Closes the inline review and cleans up resources
         */
        fun closeInlineReview(project: Project) {
            getInstance(project).closeInlineReview()
        }

        /**
         * Applies the suggestion for the current comment and navigates to the next one
         */
        fun applyAndGoToNext(currentIndex: Int, project: Project) {
            getInstance(project).applyAndGoToNext(currentIndex)
        }

        /**
         * Discards the current comment and navigates to the next one
         */
        fun discardAndGoToNext(currentIndex: Int, project: Project) {
            getInstance(project).discardAndGoToNext(currentIndex)
        }
    }

    private val log: Logger = GitHubLogger(InlineCodeReviewService::class.java)

    /**
     * The order of this list defines the zero-based index passed to components and to the
     * navigation methods.
     */
    private var comments: List<ReviewComment> = emptyList()

    private val activeComponents =
        ConcurrentHashMap<String, InlineCodeReviewComponent>() // stableHash -> Component
    /**
     * This holds only hashes of comments that have been shown; commentsByHash holds every comment
     * in the review.
     */
    private val activeCommentsByFile =
        ConcurrentHashMap<String, MutableList<String>>() // fileUri -> stableHash list
    private val commentsByHash =
        ConcurrentHashMap<String, ReviewComment>() // stableHash -> ReviewComment
    private val rangeMarkers = ConcurrentHashMap<String, RangeMarker>() // stableHash -> range in the text

    // Document listeners for handling text changes
    private val documentListeners = ConcurrentHashMap<String, DocumentListener>()

    private var messageBusConnection: MessageBusConnection? = null

    // File editor manager listener to handle file open events
    private val fileEditorManagerListener = object : FileEditorManagerListener {
        override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
            handleFileOpened(file)
        }
    }

    /**
     * Opens an inline review with the provided comments
     */
    fun openInlineReview(comments: List<ReviewComment>) {
        ApplicationManager.getApplication().invokeLater {
            // Close any existing review first
            log.debug("Closing the previous inline reviews")
            closeInlineReview()

            log.debug("Opening inline review with ${comments.size} comments")
            this.comments = comments

            // Initialize the data structures
            commentsByHash.clear()
            // Per-file tracking is rebuilt lazily by showReviewComponent, and only for comments
            // that have been shown.
            activeCommentsByFile.clear()

            comments.forEach { comment ->
                val hash = comment.stableHash
                commentsByHash[hash] = comment
            }

            // Set up document listeners for all files involved in comments
            updateDocumentListeners()

            // Register the file editor manager listener if not already done
            if (messageBusConnection == null) {
                // The connection is made with this service as its parent, so it is also released
                // when the service is disposed.
                messageBusConnection = project.messageBus.connect(this)
                messageBusConnection?.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, fileEditorManagerListener)
                log.debug("Registered file editor manager listener")
            }

            // Create components only for the first visible comment
            if (comments.isNotEmpty()) {
                // Only the first comment is shown here. Components for other comments in a file
                // are created when that file is opened, and only for hashes already tracked for
                // it.
                showReviewComponent(0)
            }
        }
    }

    /**
     * Shows the previous review comment
     */
    fun showPreviousReview(currentIndex: Int) {
        ApplicationManager.getApplication().invokeLater {
            // At index 0 nothing happens; there is no wrap-around.
            if (comments.isNotEmpty() && currentIndex > 0) {
                val previousIndex = currentIndex - 1
                log.debug("Showing previous review: $previousIndex")
                showReviewComponent(previousIndex)
            }
        }
    }

    /**
     * Shows the next review comment
     */
    fun showNextReview(currentIndex: Int) {
        ApplicationManager.getApplication().invokeLater {
            // At the last index nothing happens; there is no wrap-around.
            if (comments.isNotEmpty() && currentIndex < comments.size - 1) {
                val nextIndex = currentIndex + 1
                log.debug("Showing next review: $nextIndex")
                showReviewComponent(nextIndex)
            }
        }
    }

    /**
     * Closes the inline review and cleans up resources
     */
    fun closeInlineReview() {
        // invokeAndWait blocks until cleanup has finished, so openInlineReview can reset its state
        // right after this call.
        ApplicationManager.getApplication().invokeAndWait {
            comments = emptyList()
            activeCommentsByFile.clear()
            commentsByHash.clear()
            rangeMarkers.values.forEach { it.dispose() }
            rangeMarkers.clear()

            clearDocumentListeners()

            // Clear all active inline review components before clearing the map
            clearAllComponents()

            // Disconnect the file editor manager listener
            messageBusConnection?.let { connection ->
                try {
                    connection.disconnect()
                    // The field is cleared only when disconnect succeeds; openInlineReview
                    // connects again only while it is null.
                    messageBusConnection = null
                } catch (e: Exception) {
                    log.warn("Error disconnecting file editor manager listener", e)
                }
            }
        }
    }

    /**
     * Applies the suggestion for the current comment and navigates to the next one
     */
    fun applyAndGoToNext(currentIndex: Int) {
        ApplicationManager.getApplication().invokeLater {
            log.debug("Apply and go to next from index: $currentIndex")
            // The index comes from the caller and may be out of date, so it is checked against the
            // current list.
            if (comments.isNotEmpty() && currentIndex >= 0 && currentIndex < comments.size) {
                val currentComment = comments[currentIndex]
                val currentHash = currentComment.stableHash

                // Apply the suggestion to the file
                try {
                    // The suggestion is applied before anything is removed; if it throws, the
                    // comment and its component stay as they were. When there is no suggestion, or
                    // the file or document cannot be found, the call returns normally and the
                    // comment is still removed as if it had been applied.
                    applySuggestionToFile(currentComment)
                } catch (e: Exception) {
                    log.error("Error applying suggestion to file", e)
                    return@invokeLater
                }

                // Remove the current comment from our lists
                val updatedComments = comments.filterIndexed { index, _ -> index != currentIndex }
                comments = updatedComments

                // Update all data structures to maintain consistency
                commentsByHash.remove(currentHash)
                activeCommentsByFile[currentComment.uri]?.remove(currentHash)
                // Empty per-file lists are removed so that handleFileOpened returns early for that
                // file.
                if (activeCommentsByFile[currentComment.uri]?.isEmpty() == true) {
                    activeCommentsByFile.remove(currentComment.uri)
                }

                // Update document listeners since files might have been removed
                updateDocumentListeners()

                // Remove the current component if it's visible
                if (activeComponents[currentHash] != null) {
                    closeReviewCommentByHash(currentHash)
                }

                // Update remaining components' indices
                updateAllComponentIndices()

                // If no comments left, close the inline review
                if (updatedComments.isEmpty()) {
                    closeInlineReview()
                } else {
                    // Show the comment that's now at the current index (or the last one if we removed the last)
                    val nextIndex = minOf(currentIndex, updatedComments.size - 1)
                    showReviewComponent(nextIndex)
                }
            }
        }
    }

    /**
     * Discards the current comment and navigates to the next one
     */
    fun discardAndGoToNext(currentIndex: Int) {
        ApplicationManager.getApplication().invokeLater {
            log.debug("Discard and go to next from index: $currentIndex")
            if (comments.isNotEmpty() && currentIndex >= 0 && currentIndex < comments.size) {
                val currentComment = comments[currentIndex]
                val currentHash = currentComment.stableHash

                // Remove the current comment from our lists
                val updatedComments = comments.filterIndexed { index, _ -> index != currentIndex }
                comments = updatedComments

                // Update all data structures to maintain consistency
                commentsByHash.remove(currentHash)
                activeCommentsByFile[currentComment.uri]?.remove(currentHash)
                if (activeCommentsByFile[currentComment.uri]?.isEmpty() == true) {
                    activeCommentsByFile.remove(currentComment.uri)
                }

                // Remove the current component if it's visible
                if (activeComponents[currentHash] != null) {
                    closeReviewCommentByHash(currentHash)
                }

                // Update document listeners and component indices
                updateDocumentListeners()
                updateAllComponentIndices()

                // If no comments left, close the inline review
                if (updatedComments.isEmpty()) {
                    closeInlineReview()
                } else {
                    // Show the comment that's now at the current index (or the last one if we removed the last)
                    val nextIndex = minOf(currentIndex, updatedComments.size - 1)
                    showReviewComponent(nextIndex)
                }
            }
        }
    }

    /**
     * Handles when a file is opened and creates review components for all comments in that file
     */
    private fun handleFileOpened(file: VirtualFile) {
        // The file's VFS URL is compared with comment.uri, so comment URIs must use the same URL
        // form that findFileByUrl accepts.
        val fileUri = file.url

        val commentHashesForFile = activeCommentsByFile[fileUri]
        if (commentHashesForFile.isNullOrEmpty()) {
            return
        }

        log.debug("File opened with ${commentHashesForFile.size} comments: $fileUri")

        try {
            val fileEditorManager = FileEditorManager.getInstance(project)
            val editors = fileEditorManager.getEditors(file)
            // Only the first text editor for the file gets the components.
            val editor = editors.firstNotNullOfOrNull { (it as? TextEditor)?.editor }

            if (editor == null) {
                log.warn("Could not get editor for opened file: ${file.path}")
                return
            }

            // Create components for all comments in this file
            commentHashesForFile.forEach { hash ->
                val comment = commentsByHash[hash]
                if (comment != null) {
                    try {
                        createAndAddComponent(comment, editor)
                    } catch (e: Exception) {
                        log.warn("Error creating component for comment in opened file", e)
                    }
                } else {
                    log.warn("Comment not found for hash: $hash")
                }
            }
            log.debug("Created components for all comments in opened file: $fileUri")
        } catch (e: Exception) {
            log.error("Error handling file open event for: $fileUri", e)
        }
    }

    /**
     * Creates and adds a review component for the specified comment
     * @return The created component, or null if creation failed
     */
    private fun createAndAddComponent(comment: ReviewComment, editor: Editor): InlineCodeReviewComponent? {
        // indexOf uses equality, so comments and commentsByHash must hold the same copy of each
        // comment. updateCommentPositions replaces the entry in both. A comment missing from
        // comments gets no component.
        val commentIndex = comments.indexOf(comment)
        if (commentIndex < 0) {
            log.warn("Comment not found in main comments list")
            return null
        }

        val commentHash = comment.stableHash

        try {
            val commentOffset = calculateCommentOffset(comment, editor)

            // Add range highlighting to show the lines being commented belong to the comment
            val startLine = comment.range.start.line
            val startChar = comment.range.start.character
            val endLine = comment.range.end.line
            val endChar = comment.range.end.character
            // Positions are zero-based line and character. For example, if line 2 starts at offset
            // 40 and the character is 4, the offset is 44. A line past the end of the document
            // makes getLineStartOffset throw, which is caught below.
            val startOffset = editor.document.getLineStartOffset(startLine) + startChar
            val endOffset = editor.document.getLineStartOffset(endLine) + endChar
            val attributes = TextAttributes().apply {
                backgroundColor = Color(
                    Style.Colors.BLUE.red,
                    Style.Colors.BLUE.green,
                    Style.Colors.BLUE.blue,
                    40
                )
            }
            val highlighter = editor.markupModel.addRangeHighlighter(
                startOffset,
                endOffset,
                3000,
                attributes,
                HighlighterTargetArea.EXACT_RANGE
            )

            val component = InlineCodeReviewComponent(this, editor, project, comment).apply {
                setText(comment.message)
            }

            // The component receives its zero-based position and the total count of comments that
            // are still open.
            component.updateComponent(commentIndex, comments.size)
            component.createInlay(commentOffset)

            // Set the range highlighter in the component so it can be removed when needed
            component.rangeHighlighter = highlighter

            // Add component to the main editor's content component
            closeReviewCommentByHash(commentHash)
            editor.contentComponent.add(component)
            activeComponents[commentHash] = component

            log.debug("Created component with highlighting for comment at line ${comment.range.start.line} in file ${comment.uri}")
            return component
        } catch (e: Exception) {
            log.error("Error creating component for comment", e)
            return null
        }
    }

    /**
     * Updates all existing components' indices and counts after comments are modified
     */
    private fun updateAllComponentIndices() {
        activeComponents.entries.forEach { (hash, component) ->
            val comment = commentsByHash[hash]
            if (comment != null) {
                // A component whose comment is no longer in comments keeps its previous index and
                // count.
                val newIndex = comments.indexOf(comment)
                if (newIndex >= 0) {
                    component.updateComponent(newIndex, comments.size)
                }
            }
        }
        log.debug("Updated all component indices. Total comments: ${comments.size}")
    }

    /**
     * Closes a review component by its stable hash
     */
    private fun closeReviewCommentByHash(hash: String) {
        val component = activeComponents[hash]

        if (component != null) {
            try {
                val editor = component.editor
                // Remove component from the main editor's content component
                editor.contentComponent.remove(component)
                component.dispose()
                // The component is removed from the map only after it has been disposed without
                // error; if disposal throws, the entry stays.
                activeComponents.remove(hash)

                // Force UI refresh
                ApplicationManager.getApplication().invokeLater {
                    editor.component.revalidate()
                    editor.component.repaint()
                }

                log.debug("Closed review comment with hash: $hash")
            } catch (e: Exception) {
                log.warn("Error closing review comment", e)
            }
        }
    }

    /**
     * Updates comment positions when a document is modified
     */
    private fun updateCommentPositions(event: DocumentEvent) {
        if (comments.isEmpty()) return

        val document = event.document
        val documentFileUri = try {
            FileDocumentManager.getInstance().getFile(document)?.url
        } catch (e: Exception) {
            log.warn("Could not get file for document", e)
            null
        }

        if (documentFileUri == null) {
            log.warn("Could not determine file URI for document change")
            return
        }

        // Quick check: does this document have any comments?
        val commentsToUpdate = comments.filter { comment -> comment.uri == documentFileUri }
        if (commentsToUpdate.isEmpty()) {
            log.debug("No comments found for changed file: $documentFileUri")
            return
        }

        var updatedCount = 0
        val updatedComments = comments.map { comment ->
            if (comment.uri != documentFileUri) {
                return@map comment
            }

            val hash = comment.stableHash

            rangeMarkers[hash]?.let { highlighter ->
                try {
                    // Read the current position from the comment's range marker
                    run {
                        // Check if highlighter is still valid
                        if (highlighter.isValid) {
                            val highlighterStartOffset = highlighter.startOffset
                            val highlighterEndOffset = highlighter.endOffset

                            // Convert the offsets to line/character positions
                            val highlighterStartLine = document.getLineNumber(highlighterStartOffset)
                            // The highlighter offsets are converted back to line and character.
                            // For example, offset 44 on a line that starts at 40 gives line 2,
                            // character 4.
                            val highlighterStartChar =
                                highlighterStartOffset - document.getLineStartOffset(highlighterStartLine)

                            val highlighterEndLine = document.getLineNumber(highlighterEndOffset)
                            val highlighterEndChar =
                                highlighterEndOffset - document.getLineStartOffset(highlighterEndLine)

                            // Update the comment with the new range derived from the highlighter
                            val updatedComment = comment.copy(
                                range = Selection(
                                    start = Position(line = highlighterStartLine, character = highlighterStartChar),
                                    end = Position(line = highlighterEndLine, character = highlighterEndChar)
                                )
                            )

                            // Update the map directly
                            commentsByHash[hash] = updatedComment
                            updatedCount++

                            log.debug("Updated comment range to match highlighter position at line $highlighterStartLine")
                            return@map updatedComment
                        }
                    }
                } catch (e: Exception) {
                    log.warn("Error reading highlighter position for comment", e)
                }
            }

            // Comments whose range marker is no longer valid keep their previous range unchanged.
            comment
        }

        // Synchronize the comments list with the hash map after all updates
        comments = comments.map { comment ->
            if (comment.uri == documentFileUri) {
                val hash = comment.stableHash
                updatedComments.find { it.stableHash == hash } ?: comment
            } else {
                comment
            }
        }

        log.debug("Updated positions and highlighters for $updatedCount comments in file: $documentFileUri")
    }

    /**
     * Updates document listeners based on current comments
     */
    private fun updateDocumentListeners() {
        // Remove existing listeners
        clearDocumentListeners()

        // Add listeners for files that have comments
        val fileUris = comments.map { it.uri }.distinct()
        // One listener is added per distinct file; files whose document cannot be loaded get none.
        fileUris.forEach { uri ->
            setupDocumentListenerForUri(uri)
        }

        log.debug("Updated document listeners for ${fileUris.size} files")
    }

    /**
     * Sets up document listener for a specific file URI
     */
    private fun setupDocumentListenerForUri(uri: String) {
        try {
            val virtualFile = VirtualFileManager.getInstance().findFileByUrl(uri)
            if (virtualFile == null) {
                log.warn("Could not find file for URI: $uri")
                return
            }

            val document = FileDocumentManager.getInstance().getDocument(virtualFile)
            if (document == null) {
                log.warn("Could not get document for file: ${virtualFile.path}")
                return
            }

            val listener = object : DocumentListener {
                override fun documentChanged(event: DocumentEvent) {
                    // The ranges follow at once, so a comment shown right after an Apply is placed
                    // where its text now stands.
                    updateCommentPositions(event)
                }
            }

            comments.filter { it.uri == uri }.forEach { c ->
                rangeMarkers.computeIfAbsent(c.stableHash) { _ -> document.createRangeMarker(
                    document.getLineStartOffset(c.range.start.line) + c.range.start.character,
                    document.getLineStartOffset(c.range.end.line) + c.range.end.character) }
            }
            document.addDocumentListener(listener)
            // Listeners are keyed by URI, so clearDocumentListeners can look up each file's
            // document again to detach its listener.
            documentListeners[uri] = listener

            log.debug("Set up document listener for file: $uri")
        } catch (e: Exception) {
            log.warn("Error setting up document listener for URI: $uri", e)
        }
    }

    /**
     * Clears all document listeners
     */
    private fun clearDocumentListeners() {
        documentListeners.forEach { (uri, listener) ->
            try {
                // If the file can no longer be found, the listener is not detached from its
                // document but is still dropped from the map.
                val virtualFile = VirtualFileManager.getInstance().findFileByUrl(uri)
                if (virtualFile != null) {
                    val document = FileDocumentManager.getInstance().getDocument(virtualFile)
                    if (document != null) {
                        document.removeDocumentListener(listener)
                    }
                }
            } catch (e: Exception) {
                log.warn("Error removing document listener for URI: $uri", e)
            }
        }
        documentListeners.clear()
        log.debug("Cleared all document listeners")
    }

    /**
     * Shows the review component at the specified index
     * If component already exists, just opens the editor and scrolls to it
     */
    private fun showReviewComponent(index: Int) {

        // An index out of range, or an empty review, is ignored without any message.
        if (comments.isEmpty() || index < 0 || index >= comments.size) return

        val currentComment = comments[index]
        val currentHash = currentComment.stableHash

        // Check if component already exists
        val existingComponent = activeComponents[currentHash]
        if (existingComponent != null) {

            try {
                // Add comment to tracking resources BEFORE opening the file so handleFileOpened can find it
                val fileComments = activeCommentsByFile.computeIfAbsent(currentComment.uri) {
                    mutableListOf()
                }
                // The check keeps each hash at most once per file.
                if (currentHash !in fileComments) {
                    fileComments.add(currentHash)
                    log.debug("Added comment to file ${currentComment.uri}. Total comments for this file: ${fileComments.size}")
                }

                val virtualFile = VirtualFileManager.getInstance().findFileByUrl(currentComment.uri)
                // If the file cannot be found, control falls through to the creation path below.
                if (virtualFile != null) {
                    // Check if file is already open
                    val fileEditorManager = FileEditorManager.getInstance(project)
                    val isEditorOpen = fileEditorManager.isFileOpen(virtualFile)

                    // Always ensure the editor is open
                    if (isEditorOpen) {
                        // A file that is already open produces no fileOpened event here, so the
                        // existing component is reused.
                        val editors = fileEditorManager.openFile(virtualFile, true)
                        val textEditor = editors.firstNotNullOfOrNull { it as? TextEditor }
                        if (textEditor != null) {
                            ApplicationManager.getApplication().invokeLater {
                                textEditor.editor.contentComponent.requestFocus()
                            }
                        }
                    } else {
                        log.debug("Editor for existing component is closed, reopening...")
                        // Opening a closed file fires fileOpened, which creates components again
                        // for every hash tracked for this file.
                        checkNotNull(fileEditorManager.openFile(virtualFile, true)) // This will trigger handleFileOpened
                    }

                    // Verify component is still valid after editor operations
                    val isEditorValid = !existingComponent.editor.isDisposed

                    // A file that was closed and reopened has a new editor, so a component bound
                    // to the old one is dropped here and recreated by the code below.
                    if (isEditorValid) {
                        // Component is valid, just update and scroll
                        existingComponent.updateComponent(index, comments.size)

                        // Calculate the offset for the comment using the document directly
                        val commentOffset =
                            calculateCommentOffset(currentComment, existingComponent.editor)

                        // Scroll to the comment position, centered in the view
                        existingComponent.editor.scrollingModel.scrollTo(
                            existingComponent.editor.offsetToLogicalPosition(commentOffset),
                            ScrollType.CENTER
                        )

                        log.debug("Opened/checked editor and scrolled to existing review component for comment at line ${currentComment.range.start.line}")
                        return
                    } else {
                        // Component is invalid (editor disposed), remove it and fall through to create new one
                        log.warn("Existing component editor is disposed, removing component and creating new one")
                        activeCommentsByFile[currentComment.uri]?.let { commentsList ->
                            commentsList.remove(currentHash)
                            if (commentsList.isEmpty()) {
                                activeCommentsByFile.remove(currentComment.uri)
                            }
                        }
                        if (activeComponents.remove(currentHash, existingComponent)) {
                            existingComponent.dispose()
                        }
                    }
                }
            } catch (e: Exception) {
                log.warn("Error checking/opening editor for existing component", e)
                // Clean up on error
                activeCommentsByFile[currentComment.uri]?.let { commentsList ->
                    commentsList.remove(currentHash)
                    if (commentsList.isEmpty()) {
                        activeCommentsByFile.remove(currentComment.uri)
                    }
                }
                activeComponents.remove(currentHash)
                existingComponent.dispose()
            }
        }

        // Component doesn't exist, create it using direct manipulation of existing tracking resources
        val originalFileComments = activeCommentsByFile[currentComment.uri]?.toMutableList()
        // Rollback happens only if this call added the hash. originalFileComments is a copy taken
        // before any change, so it can be put back as it was.
        var commentWasAdded = false

        try {
            // Add comment to tracking resources directly
            val fileComments = activeCommentsByFile.computeIfAbsent(currentComment.uri) {
                mutableListOf()
            }
            if (currentHash !in fileComments) {
                fileComments.add(currentHash)
                commentWasAdded = true
                log.debug("Added comment to file ${currentComment.uri}. Total comments for this file: ${fileComments.size}")
            }

            val virtualFile = VirtualFileManager.getInstance().findFileByUrl(currentComment.uri)
            if (virtualFile == null) {
                log.warn("Could not find file for URI: ${currentComment.uri}")
                // On this early return, and on the one below, the hash stays in
                // activeCommentsByFile; only an exception restores the earlier state.
                return
            }

            val fileEditorManager = FileEditorManager.getInstance(project)

            // Check if file is already open
            val isFileOpen = fileEditorManager.isFileOpen(virtualFile)

            if (isFileOpen) {
                log.debug("File is already open, closing it first to ensure handleFileOpened is triggered: ${currentComment.uri}")
                // Closing an open file first makes openFile fire fileOpened, and handleFileOpened
                // is what actually creates the component; this method never calls
                // createAndAddComponent itself. Closing also disposes that file's editor, so
                // components already attached to it end up with a disposed editor.
                fileEditorManager.closeFile(virtualFile)
            }

            // Open the file - this will trigger handleFileOpened which will find the comment in activeCommentsByFile
            val editors = fileEditorManager.openFile(virtualFile, true)
            val editor = editors.firstNotNullOfOrNull { (it as? TextEditor)?.editor }

            if (editor == null) {
                log.warn("Could not get editor for file: ${virtualFile.path}")
                return
            }

            val commentOffset = calculateCommentOffset(currentComment, editor)
            // Scroll to the comment and center it
            editor.scrollingModel.scrollTo(
                editor.offsetToLogicalPosition(commentOffset),
                ScrollType.CENTER
            )

            log.debug("Scrolled to comment position at line ${currentComment.range.start.line} in file ${currentComment.uri}")
            return
        } catch (e: Exception) {
            log.error("Error showing review component", e)
            // Restore original tracking state since something went wrong
            if (commentWasAdded) {
                if (originalFileComments != null) {
                    activeCommentsByFile[currentComment.uri] = originalFileComments
                } else {
                    activeCommentsByFile.remove(currentComment.uri)
                }
                log.debug("Restored activeCommentsByFile state after error")
            }
        }
    }
/**
 * Calculate the offset in the document for a comment: the end of the comment's last line.
 */
private fun calculateCommentOffset(comment: ReviewComment, editor: Editor): Int {
    return try {
        val endLine = comment.range.end.line

        // The offset is the end of the comment's last line, where the inlay is placed. A line
        // outside the document throws and is caught below.
        editor.document.getLineEndOffset(endLine)
    } catch (e: Exception) {
        log.warn("Could not calculate offset for comment", e)
        // The fallback places the inlay at the end of the document.
        editor.document.textLength.coerceAtMost(editor.document.textLength)
    }
}

/**
 * Calculate the indentation width considering tabs as tabbed spaces
 */
private fun calculateIndentWidth(indent: String, tabSize: Int): Int {
    // A tab counts as tabSize columns and any other character as one. For example, a tab followed
    // by two spaces with tabSize 4 gives 6.
    return indent.fold(0) { width, char ->
        if (char == '\t') width + tabSize else width + 1
    }
}

/**
 * Removes existing indentation from the suggestion while preserving relative indentation
 */
private fun removeExistingIndentation(suggestion: String, existingIndent: String, tabSize: Int): String {
    // If there's no existing indentation, return the suggestion as-is
    if (existingIndent.isEmpty()) {
        // Empty indent means the range starts at column 0 or after non-whitespace text; the
        // suggestion is then kept exactly as given.
        return suggestion
    }

    // Check if the suggestion starts with exactly the same indentation
    val suggestionLeadingWhitespace = suggestion.takeWhile { it == ' ' || it == '\t' }
    val existingIndentWidth = calculateIndentWidth(existingIndent, tabSize)
    val suggestionIndentWidth = calculateIndentWidth(suggestionLeadingWhitespace, tabSize)

    // Only the first line's leading whitespace is compared, since the text before the replaced
    // range stays in the document and already carries the line's indent. For example, with an
    // existing indent of four spaces and a suggestion starting with eight spaces, four are removed
    // and four stay. If the suggestion starts with exactly four spaces, it is trimmed to no indent
    // at all. Later lines of the suggestion are never changed.
    return if (suggestionIndentWidth > existingIndentWidth && suggestion.startsWith(existingIndent)) {
        // Remove exactly the existing indentation using string manipulation
        suggestion.substring(existingIndent.length)
    } else {
        // If the indentation doesn't match or is already less/equal, trim all leading whitespace
        suggestion.trimStart(' ', '\t')
    }
}

/**
 * Applies the suggestion to the actual file by replacing the range specified in the comment
 */
private fun applySuggestionToFile(
    comment: ReviewComment
) {
    val suggestion = comment.suggestion
    if (suggestion == null) {
        log.warn("No suggestion provided for comment")
        return
    }

    val virtualFile = VirtualFileManager.getInstance().findFileByUrl(comment.uri)
    if (virtualFile == null) {
        log.warn("Could not find file: ${comment.uri}")
        return
    }

    val document = FileDocumentManager.getInstance().getDocument(virtualFile)
    if (document == null) {
        log.warn("Could not get document for file: ${comment.uri}")
        return
    }

    WriteCommandAction.runWriteCommandAction(project) {
        try {
            val startLine = comment.range.start.line
            val startChar = comment.range.start.character
            val endLine = comment.range.end.line
            val endChar = comment.range.end.character

            // Calculate start and end offsets
            val startOffset = document.getLineStartOffset(startLine) + startChar
            val endOffset = document.getLineStartOffset(endLine) + endChar

            // Get existing indentation from the first line
            val lineStartOffset = document.getLineStartOffset(startLine)
            // This is the text from the start of the line up to the replaced range; only its
            // leading spaces and tabs count as indent. If the range starts at character 0, the
            // indent is empty and the suggestion is inserted unchanged.
            val existingIndentAndContent = document.getText(TextRange(lineStartOffset, startOffset))
            val existingIndent = existingIndentAndContent.takeWhile { it == ' ' || it == '\t' }

            val cleanedSuggestion = removeExistingIndentation(
                suggestion = suggestion,
                existingIndent = existingIndent,
                tabSize = CodeStyle.getSettings(project).getTabSize(virtualFile.fileType)
            )

            // Replace the text with the preprocessed suggestion
            document.replaceString(startOffset, endOffset, cleanedSuggestion)

            log.debug("Applied suggestion to file ${virtualFile.name} at range ${comment.range}")
        } catch (e: Exception) {
            log.error("Error replacing text in document", e)
            // Rethrowing lets applyAndGoToNext abort before it removes the comment.
            throw e // Re-throw to be caught by outer try-catch
        }
    }
}

/**
 * Clears all active review components from the editor
 */
private fun clearAllComponents() {
    log.debug("Clearing ${activeComponents.size} active components")
    // Components are grouped by editor so that each editor is revalidated and repainted only once.
    val componentsByEditor = activeComponents.values.groupBy { it.editor }

    componentsByEditor.forEach { (editor, components) ->
        try {
            // Remove components from the main editor's content component
            components.forEach { component ->
                editor.contentComponent.remove(component)
                component.dispose()
            }
            // Force UI refresh to clear any remaining artifacts
            ApplicationManager.getApplication().invokeLater {
                editor.component.revalidate()
                editor.component.repaint()
            }
        } catch (e: Exception) {
            log.warn("Error disposing components for editor", e)
        }
    }
    // The map is cleared even for editors whose components threw while being disposed.
    activeComponents.clear()
    log.debug("Successfully cleared all active components")
}

override fun dispose() {
    // This performs the same cleanup as closeInlineReview, but runs directly rather than through
    // invokeAndWait.
    clearAllComponents()
    comments = emptyList()
    activeCommentsByFile.clear()
    commentsByHash.clear()

    // Disconnect message bus connection
    messageBusConnection?.let { connection ->
        try {
            connection.disconnect()
            messageBusConnection = null
            log.debug("Disconnected file editor manager listener in dispose")
        } catch (e: Exception) {
            log.warn("Error disconnecting message bus connection during disposal", e)
        }
    }

    // Clear all document listeners
    clearDocumentListeners()
}
}
