package com.github.cyvotia.nes.controller

import com.github.cyvotia.completions.CopilotCompletionService
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.nes.service.NextEditSuggestionsService
import com.github.cyvotia.request.CompletionType
import com.github.cyvotia.request.EditorRequest
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.readAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ex.util.EditorUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Application-level service that manages multiple NESC instances.
 * Each editor gets its own NextEditSuggestionsController instance.
 */
@Service(Service.Level.APP)
class NextEditSuggestionsManager {
    companion object {
        fun getInstance(): NextEditSuggestionsManager =
            ApplicationManager.getApplication().getService(NextEditSuggestionsManager::class.java)
    }

    /**
     * SupervisorJob keeps one failed fetch from cancelling the scope, so later fetches still
     * launch. Main is the default dispatcher for work started here.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Manage NESC instances per editor.
     */
    private val controllers = mutableMapOf<Editor, NextEditSuggestionsController>()

    /**
     * Fetch next edit suggestions and show them in the popup
     */
    fun fetchAndShowNextEditSuggestions(editor: Editor, offset: Int) {
        // The setting is checked before launching, so no coroutine is started when the feature is
        // off.
        if (!CopilotApplicationSettings.isNextEditSuggestionsEnabled()) {
            Logger.getInstance(NextEditSuggestionsManager::class.java)
                .debug("Next Edit Suggestions is disabled in settings")
            return
        }

        // The request and the fetch run on IO to keep the UI thread free.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // Create editor request under a read action
                val editorRequest = readAction {
                    // Reading editor and document state off the UI thread needs a read action.
                    createRequest(editor, offset)
                }

                // Null means createRequest caught an exception and already logged it.
                if (editorRequest == null) {
                    Logger.getInstance(CoroutineScope::class.java).debug("Failed to create editor request")
                    return@launch
                }

                // Fetch suggestions from the service
                val nesService = NextEditSuggestionsService.getInstance()
                // The result may be null; it is treated the same as an empty list below.
                val result = nesService.fetchNextEditSuggestions(editor, editorRequest)

                // Showing the popup touches UI, so this step switches back to Main.
                withContext(Dispatchers.Main) {
                    // Get the first suggestion if available
                    val suggestion = result?.completions?.firstOrNull()

                    // Only the first completion is shown; any others are dropped.
                    if (suggestion != null) {
                        // Show the suggestion in the popup
                        showSuggestion(editor, suggestion)
                    } else {
                        Logger.getInstance(CoroutineScope::class.java).debug("No next edit suggestions available")
                    }
                }
            } catch (e: Exception) {
                // Any failure in request creation, fetching or showing is logged and then ignored.
                Logger.getInstance(CoroutineScope::class.java).warn("Failed to fetch and show next edit suggestions", e)
            }
        }
    }

    /**
     * Show a next edit suggestion in the popup
     */
    private fun showSuggestion(editor: Editor, suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        // A controller is created on the first suggestion for an editor and reused afterwards.
        getOrCreateController(editor).showSuggestion(suggestion)
    }

    /**
     * Get or create a NESC instance for the given editor
     */
    private fun getOrCreateController(editor: Editor): NextEditSuggestionsController =
        controllers[editor] ?: NextEditSuggestionsController(editor).also {
            controllers[editor] = it
            EditorUtil.disposeWithEditor(editor, Disposable { controllers.remove(editor) })
        }

    /**
     * Check if the Next Edit Suggestions popup is currently visible for the given editor
     */
    fun isPopupVisible(editor: Editor): Boolean = controllers[editor]?.isVisible() ?: false

    /**
     * Get the NESC instance for the given editor (if exists)
     */
    fun getController(editor: Editor): NextEditSuggestionsController? = controllers[editor]

    /**
     * Create EditorRequest from editor and offset
     */
    private fun createRequest(editor: Editor, offset: Int): EditorRequest? = try {
        // Built as a GhostText request; any exception is logged and turns into null.
        CopilotCompletionService
            .getInstance()
            .createRequest(editor, offset, CompletionType.GhostText)
    } catch (e: Exception) {
        Logger.getInstance(NextEditSuggestionsManager::class.java).warn("Failed to create editor request", e)
        null
    }
}
