package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.services.FileSearchService
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import java.awt.Dimension
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Controller class that manages popup state and behavior for the working set.
 * Encapsulates all business logic for managing the popup and its content.
 */
class WorkingSetPopupController(
    private val project: Project,
    private val getCurrentWorkingSet: () -> List<VirtualFile>,
    private val configuration: Configuration = Configuration()
) {
    // File search constants
    companion object {
        /**
         * Caps the number of files each search or listing returns.
         */
        private const val FILE_LIMIT = 15
    }

    // File search service of the project
    private val searchService = FileSearchService.getInstance(project)

    // Most recent query search, replaced by each new query
    private var searchJob: Job? = null

    /**
     * Gets the current set of file URIs in the working set.
     * @return Set<String> of current reference URIs
     */
    private fun getCurrentReferenceUris(): Set<String> {
        // Recomputed on each call so every search sees the working set as it is at that moment.
        return getCurrentWorkingSet().map { it.uri }.toSet()
    }

    // Public popup component
    val component = WorkingSetPopupComponent(
        controller = this,
        showInputField = configuration.showSearchInput,
        onSelection = ::addFile,
    )

    // Popup size configuration
    private val minPopupSize = Dimension(435, 300)

    // Create the popup builder with component and the search input as focus component
    val popup: JBPopup = JBPopupFactory.getInstance()
        .createComponentPopupBuilder(component, component.searchInput)
        .setFocusable(true)
        .setRequestFocus(true)
        .setResizable(true)
        .setMovable(true)
        .setMinSize(minPopupSize)
        .createPopup()

    /**
     * Configuration for the popup controller
     */
    data class Configuration(
        val showSearchInput: Boolean = true
    )

    // Store the current popup show point for updates
    internal var popupShowPoint: RelativePoint = RelativePoint(
        java.awt.Point(0, 0)
    )

    /**
     * Shows the popup relative to a component with position updates on movement
     */
    fun show(relativeTo: JComponent) {
        // Add listeners to update popup position when components move or resize
        val componentListener = object : java.awt.event.ComponentAdapter() {
            // Moving or resizing the anchor recomputes the point so the popup follows it.
            override fun componentMoved(e: java.awt.event.ComponentEvent) {
                popupShowPoint = updatePopupLocation(relativeTo)
                popup.setLocation(popupShowPoint.screenPoint)
            }

            override fun componentResized(e: java.awt.event.ComponentEvent) {
                popupShowPoint = updatePopupLocation(relativeTo)
                popup.setLocation(popupShowPoint.screenPoint)
            }
        }

        // Register and remove listeners
        relativeTo.addComponentListener(componentListener)
        // Removing the listener on close stops a hidden popup from being moved and keeps the
        // component from holding this controller after the popup is gone.
        popup.addListener(object : JBPopupListener {
            override fun onClosed(event: LightweightWindowEvent) {
                relativeTo.removeComponentListener(componentListener)
            }
        })

        // Initialize search results asynchronously
        CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.IO) {
            // If the project has no coroutine scope, nothing runs and the list keeps its previous
            // results.
            val searchResults = searchService.getRecentAndOpenFiles(
                FILE_LIMIT,
                getCurrentReferenceUris()
            )
            // Swing components must be updated on the EDT, so results are handed back there after
            // the IO search.
            withContext(Dispatchers.EDT) {
                component.setSearchResults(searchResults)
            }
        }

        // Show the popup at the appropriate location
        popupShowPoint = updatePopupLocation(relativeTo)
        // The location is computed before showing so the popup opens at its final position.
        popup.show(popupShowPoint)
    }

    /**
     * Places the popup's top-left corner above the component, offset by its border insets. With a
     * top inset of 5 and left inset of 3 the point is (3, -295), so a popup at its 300 px minimum
     * height ends just inside the top border.
     */
    internal fun updatePopupLocation(relativeTo: JComponent) = RelativePoint(
        relativeTo,
        java.awt.Point(
            relativeTo.border?.getBorderInsets(relativeTo)?.left ?: 0,
            -minPopupSize.height + (relativeTo.border?.getBorderInsets(relativeTo)?.top ?: 0)
        )
    )

    /**
     * Sets the search query and updates results from the file search service
     * @param query The search query string
     */
    fun setSearchQuery(query: String) {
        // Note: WorkingSetPopupController is responsible for triggering searches (here)
        // and WorkingSetPopupComponent is responsible for displaying the results
        searchJob?.cancel()
        searchJob = CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.IO) {
            val searchResults = searchService.search(
                query,
                FILE_LIMIT,
                getCurrentReferenceUris()
            )
            withContext(Dispatchers.EDT) {
                component.setSearchResults(searchResults)
            }
        }
    }

    /**
     * Adds files to the working set and updates search results
     */
    internal fun addFile(files: List<VirtualFile>) {
        // An empty list adds nothing, but the results are still refreshed.
        for (file in files) {
            EditFileInWorkingSetAdditionListener.onWorkingSetAddition(
                project,
                file
            )
        }
        // Only search if there's a query, otherwise get recent files
        val query = component.textField.text
        // Refreshing after adding keeps the list in step with the new working set. An empty query
        // falls back to recent and open files.
        if (query.isNotEmpty()) {
            setSearchQuery(query)
        } else {
            // Get recent and open files
            CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.IO) {
                val searchResults = searchService.getRecentAndOpenFiles(
                    FILE_LIMIT,
                    getCurrentReferenceUris()
                )
                withContext(Dispatchers.EDT) {
                    component.setSearchResults(searchResults)
                }
            }
        }
    }

    fun closePopup() {
        // Cancelling closes the popup, which fires onClosed and detaches the component listener.
        popup.cancel()
    }

    /**
     * Fetches all open files and adds them to the working set, then closes the popup
     */
    fun addAllOpenFiles() {
        CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.IO) {
            val openFiles = searchService.getOpenFiles(
                FILE_LIMIT,
                getCurrentReferenceUris()
            )
            withContext(Dispatchers.EDT) {
                // Runs on the EDT because addFile reads the search field text.
                addFile(openFiles.map { it.file })
                closePopup()
            }
        }
    }
}
