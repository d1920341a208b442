/*
 * Turns the caret offset of an editor request into a line and column position, sends a
 * next-edit-suggestions command to the agent process, and suspends until the command's promise
 * settles. fetchNextEditSuggestions only delegates to executeCommand, which finds the document's
 * file, builds the command, and bridges the callback-style promise into the coroutine under a
 * five-second timeout. A document without a backing file, an error from the promise, or a timeout
 * all produce null, and failures are logged. Cancellation by the caller is the one case that is
 * rethrown instead.
 */
package com.github.cyvotia.nes.service

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.commands.InlineCompletionDocument
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsCommand
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.lsp.VirtualFileUri
import com.github.cyvotia.request.EditorRequest
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Service for fetching Next Edit Suggestions from the GitHub Copilot Agent.
 */
@Service(Service.Level.APP)
class NextEditSuggestionsService {

    /**
     * Fetches Next Edit Suggestions for the given editor request.
     * 
     * @param editor The editor requesting suggestions
     * @param editorRequest The editor request data
     * @return NextEditSuggestionsResult with suggested edits, or null if failed
     */
    suspend fun fetchNextEditSuggestions(
        editor: Editor,
        editorRequest: EditorRequest
    ): NextEditSuggestionsResult? {
        return executeCommand(editor, editorRequest)
    }

    private suspend fun executeCommand(
        editor: Editor,
        editorRequest: EditorRequest
    ): NextEditSuggestionsResult? {
        return try {
            // Get document and position info
            val document = editor.document
            // If the document has no backing file, the method returns null before any command is
            // sent.
            val file = FileDocumentManager.getInstance().getFile(document)
                ?: return null
            
            val textDocument = InlineCompletionDocument(VirtualFileUri.from(file), editorRequest.documentVersion)
            
            // Calculate line and column from offset
            val lineNumber = document.getLineNumber(editorRequest.offset)
            val lineStartOffset = document.getLineStartOffset(lineNumber)
            // Column is the offset minus the start offset of its line, zero-based like the line
            // number: offset 25 on a line starting at offset 20 gives column 5.
            val column = editorRequest.offset - lineStartOffset
            
            val position = Position(lineNumber, column)
            
            val command = NextEditSuggestionsCommand(
                textDocument = textDocument,
                position = position
            )
            
            // The timeout covers both sending the command and waiting for its result; when it
            // expires, withTimeout throws TimeoutCancellationException, which the catch below
            // turns into null.
            withTimeout(COMMAND_TIMEOUT_SECONDS.toDuration(DurationUnit.SECONDS)) {
                val promise = CopilotAgentProcessService.getInstance().executeCommand(command)
                // Success resumes the coroutine with the result, and an error resumes it by
                // throwing that error into the surrounding try.
                suspendCancellableCoroutine { continuation ->
                    promise.onSuccess { result ->
                        continuation.resume(result)
                    }.onError { error ->
                        continuation.resumeWithException(error!!)
                    }
                    
                    // Handle cancellation
                    continuation.invokeOnCancellation {
                        // When the coroutine is cancelled, whether by the caller or by the
                        // timeout, the pending promise is cancelled too unless it has already
                        // finished.
                        if (!promise.isDone) {
                            promise.cancel()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // TimeoutCancellationException is a subclass of CancellationException, so it is
            // excluded here. A timeout becomes a logged null, while any other cancellation still
            // propagates to the caller.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            thisLogger().warn("Failed to fetch next edit suggestions", e)
            null
        }
    }

    companion object {
        private const val COMMAND_TIMEOUT_SECONDS = 5L

        fun getInstance(): NextEditSuggestionsService {
            return ApplicationManager.getApplication().getService(NextEditSuggestionsService::class.java)
        }
    }
}
