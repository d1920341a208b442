/*
 * Shows a searchable popup for picking a file, folder, tool or action, and reports the choice
 * through the constructor callbacks. show builds a persistent panel and fills it with the search
 * list through setContent, then opens a JBPopup above the anchor component. Each query change
 * cancels the previous search job and runs the file, tool and folder searches on the IO dispatcher
 * in the plugin's coroutine scope. It then switches to the EDT to rebuild the list model. Double
 * clicks, the keyboard adapter and select() all route through handleMainListSelection, which
 * closes the popup once a choice is handled.
 */
package com.github.cyvotia.context

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.github.cyvotia.context.group.Action
import com.github.cyvotia.context.group.Files
import com.github.cyvotia.context.group.Tools
import com.github.cyvotia.context.utils.FuzzyScorer
import com.github.cyvotia.context.utils.KeyboardNavigator
import com.github.cyvotia.context.utils.SearchBar
import com.github.cyvotia.services.FileSearchService
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Point
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * getCurrentContextFiles and allowDuplicates are not stored; they are only handed to the file
 * group, the tools group and the add-all-open-files action.
 */
class FilesOnlyContextPopup(
    private val project: Project,
    private val onFileSelected: (VirtualFile) -> Unit = {},
    private val onActionSelected: (Action) -> Unit = {},
    getCurrentContextFiles: () -> Set<String>,
    allowDuplicates: Boolean = false
) {
    // Null until show creates it, and reset to null by close.
    private var popup: JBPopup? = null
    // Created in show before showMainList, because setContent silently does nothing while this is
    // null.
    private var mainPanel: JPanel? = null  // Persistent panel that holds current content
    private var currentComponent: JComponent? = null  // Track the current main component
    // Also sets the popup's vertical offset in updatePopupLocation, so placement assumes the popup
    // is about this tall.
    private val minPopupSize = Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT) // Minimum size for the popup

    private val fileGroup = Files(project, getCurrentContextFiles, allowDuplicates)
    private val mcpToolsGroup = Tools(project, getCurrentContextFiles)
    // Only the newest search is tracked; a new query or close cancels it.
    private var currentSearchJob: Job? = null
    private val addAllOpenFilesAction = AddAllOpenFiles(project, getCurrentContextFiles)

    // Add reference to list for keyboard navigation
    private var list: JBList<Any>? = null

    companion object {
        const val DEFAULT_WIDTH = 450
        const val DEFAULT_HEIGHT = 300
        const val POPUP_TITLE = "Select File, Folder or Tool"
    }

    /**
     * Show the popup (files, folders and tools)
     */
    fun show(relativeTo: JComponent) {
        // An anchor that is hidden or has no area gets no popup, and the fields are left as they
        // were.
        if (!relativeTo.isShowing || relativeTo.width <= 0 || relativeTo.height <= 0) return

        // Create a persistent panel that we'll update with different content
        mainPanel = JPanel(BorderLayout())

        // Show files-only list
        showMainList()

        // The non-null assertion holds because mainPanel was assigned a few lines above.
        popup = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(mainPanel!!, null)
            .setTitle(POPUP_TITLE)
            .setResizable(true)
            .setMovable(false)
            .setRequestFocus(true)
            .setCancelOnClickOutside(true)
            .setCancelOnOtherWindowOpen(true)
            .setMinSize(minPopupSize)
            .setCancelKeyEnabled(true)
            .setCancelButton(IconButton("Close", AllIcons.Actions.Close))
            .createPopup()

        updatePopupLocation(relativeTo).let { relativePoint ->
            popup?.show(relativePoint)
        }
    }

    /**
     * Close the popup and cleanup resources
     */
    fun close() {
        // The search is cancelled before the popup, so a pending result does not rebuild the list
        // of a closed popup.
        currentSearchJob?.cancel()
        popup?.cancel()
        popup = null
    }

    private fun updatePopupLocation(relativeTo: JComponent): RelativePoint {
        // The y offset is -minHeight + top inset. For example, a top inset of 2 and a height of
        // 300 gives y = -298, which puts a minimum-sized popup just above the anchor's top edge.
        val borderThickness = if (relativeTo.border != null) relativeTo.border.getBorderInsets(relativeTo).top else 0
        val leftInset       = if (relativeTo.border != null) relativeTo.border.getBorderInsets(relativeTo).left else 0

        // Place the popup above the component, shifted by the component's border insets
        return RelativePoint( relativeTo, Point(leftInset, -minPopupSize.height + borderThickness) )
    }

    private fun showMainList() {
        // Replaces whatever the persistent panel held with a freshly built list and search bar.
        setContent(createMainListComponent())
    }

    private fun createMainListComponent(): JComponent {
        val panel = JPanel(BorderLayout())

        val listModel = DefaultListModel<Any>()
        // The list model mixes LookupItem entries with the add-all-open-files entry, so it is
        // typed Any.
        val fileList = JBList(listModel).apply {
            cellRenderer = LookupItemRenderer()
            selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
            border = JBUI.Borders.empty(4)
        }
        // Kept so that highlightPrevious, highlightNext, select and the search callback act on the
        // list that is currently shown.
        this.list = fileList

        // Create search field
        val searchBar = SearchBar("Search files or tools...")
        // Returns the text field that the key listener and focus traversal below are attached to.
        val searchField = searchBar.setupListNavigation(fileList)

        panel.add(searchBar.panel, BorderLayout.NORTH)

        // Set up search listener
        searchBar.setListener { query ->
            searchFiles(query, listModel, searchBar)
        }

        // Set up keyboard navigation
        val keyListener = KeyboardNavigator.createSearchListNavigationAdapter(
            fileList,
            searchField
        ) { selectedList ->
            handleMainListSelection(selectedList.selectedValue)
        }

        // Add keyboard listeners to all components
        fileList.addKeyListener(keyListener)
        searchField.addKeyListener(keyListener)
        panel.addKeyListener(keyListener)

        // Made focusable so the panel's own key listener can receive events.
        panel.isFocusable = true

        // Set up focus traversal
        KeyboardNavigator.setupFocusTraversal(panel, listOf(searchField, fileList))

        // Double click selection
        fileList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Acts only when an item is selected, so an empty list ignores double clicks.
                if (e.clickCount == 2 && fileList.selectedIndex >= 0) {
                    handleMainListSelection(fileList.selectedValue)
                    e.consume()
                }
            }
        })

        val scrollPane = JBScrollPane(fileList).apply {
            border = BorderFactory.createEmptyBorder()
        }

        panel.add(scrollPane, BorderLayout.CENTER)

        // Load the initial results
        searchFiles("", listModel, searchBar)

        // Select first item
        if (listModel.size() > 0) {
            // The search fills the model later on the EDT, so for this fresh model the first
            // result is selected again inside searchFiles.
            fileList.selectedIndex = 0
        }

        // Deferred so focus is requested after the current event, once the popup is being shown.
        SwingUtilities.invokeLater {
            searchBar.requestFocus()
        }

        return panel
    }

    // The results only reach the list model if the plugin service returns a coroutine scope;
    // otherwise nothing is launched.
    private fun searchFiles(query: String, listModel: DefaultListModel<Any>, searchBar: SearchBar) {
        // Cancel previous search job
        currentSearchJob?.cancel()

        // Start new search in the plugin service CoroutineScope
        currentSearchJob = CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.IO) {
            val filesResults = fileGroup.search(query)
            // A failing tool search falls back to no tools, so files and folders still appear; the
            // file and directory searches are not guarded this way.
            val toolsResults = try {
                mcpToolsGroup.search(query)
            } catch (e: Exception) {
                emptyList()
            }

            // A blank query skips the directory search entirely.
            val folders = if(query.isBlank()) {
                emptyList() //Don't list all folders
            }
            else {
                // At most 15 directories are requested, then kept only if their name contains the
                // query, ignoring case.
                FileSearchService.getInstance(project).searchDirectories(
                    query = query,
                    resultsLimit = 15,
                    excludedUris = fileGroup.getExcludedUris()
                ).filter { result ->
                    // Filter directories by name containing the query
                    result.name.contains(query, ignoreCase = true)
                }
            }

            withContext(Dispatchers.EDT) {
                // Skips the update if the job held in the field has been cancelled, for example by
                // close.
                if (currentSearchJob!!.isCancelled) return@withContext // Don't update UI if job was cancelled

                listModel.clear()

                // Add all open files action at the top before other matched results
                if (query.isEmpty()) {
                    // This check uses isEmpty while the next one uses isBlank. A query of "  "
                    // therefore lists files and tools without the add-all-open-files entry.
                    listModel.addElement(addAllOpenFilesAction)
                }

                // A blank query shows up to 20 files followed by all tools, unsorted.
                if (query.isBlank()) {
                    // Add files first
                    filesResults.take(20).forEach(listModel::addElement)
                    // Add MCP tools
                    toolsResults.forEach(listModel::addElement)
                } else {
                    // For search results, combine files, tools, and folders, remove duplicates
                    val combined = LinkedHashMap<Any, LookupItem>()

                    // Add files
                    filesResults.forEach { file -> combined.putIfAbsent(file.id, file) }

                    // Add tools
                    toolsResults.forEach { tool -> combined.putIfAbsent(tool.id, tool) }

                    // Add folders
                    folders.forEach { folder ->
                        val path = folder.file.path
                        // Folder items use the directory path as their id and carry the
                        // VirtualFile as data.
                        val lookupItem = LookupItem(
                            id = path,
                            displayName = folder.name,
                            description = folder.presentablePath,
                            icon = folder.icon,
                            data = folder.file
                        )
                        // putIfAbsent keeps the first entry per id, so files win over tools and
                        // both win over folders with the same id.
                        combined.putIfAbsent(path, lookupItem)
                    }

                    // Apply consistent ordering for all items
                    val sortedResults = combined.values.sortedWith(
                        compareByDescending<LookupItem> { item ->
                            // Use fuzzy scoring for LookupItems
                            FuzzyScorer.score(item.displayName, query)
                        }.thenBy { it.description.length }
                            .thenBy { it.displayName.lowercase() }
                    ).take(30)

                    // The list shows at most 30 items. They are ordered by fuzzy score descending,
                    // then by shorter description, then by lower-cased display name.
                    sortedResults.forEach(listModel::addElement)
                }

                if (listModel.size() > 0) {
                    // Always resets the selection to the top after each refresh.
                    list?.selectedIndex = 0
                }

                // Clears the search bar's loading indicator once the list is rebuilt.
                searchBar.setLoading(false)
            }
        }
    }

    // Other value types, such as null, are ignored and the popup stays open.
    private fun handleMainListSelection(selectedValue: Any?) {
        when (selectedValue) {
            is LookupItem -> {
                // Try to select as file first
                var handled = false
                // handled becomes true only if the callback runs before handleSelection returns.
                fileGroup.handleSelection(selectedValue) { file ->
                    onFileSelected(file)
                    handled = true
                }
                // If not handled as file, try as MCP tool
                if (!handled) {
                    // Tool selections are also reported through onFileSelected.
                    mcpToolsGroup.handleSelection(selectedValue) { file ->
                        onFileSelected(file)
                        handled = true
                    }
                }
                // If neither group accepts the item, the popup stays open.
                if (handled) {
                    close()
                }
            }
            is Action -> {
                // Actions are always passed on and the popup is closed.
                onActionSelected(selectedValue)
                close()
            }
        }
    }

    // Does nothing before show has created mainPanel, but currentComponent is updated either way.
    private fun setContent(newComponent: JComponent) {
        mainPanel?.let { panel ->
            // Remove current content
            panel.removeAll()

            // Add the new component
            panel.add(newComponent, BorderLayout.CENTER)

            // Refresh the panel
            panel.revalidate()
            panel.repaint()
        }

        // Keep track of the current component
        currentComponent = newComponent
    }

    // Method to handle keyboard navigation in the list
    fun highlightPrevious() {
        // Does nothing until the list has been built; it stops at the first item instead of
        // wrapping around.
        val currentList = list ?: return
        val currentIndex = currentList.selectedIndex
        if (currentIndex > 0) {
            currentList.selectedIndex = currentIndex - 1
            currentList.ensureIndexIsVisible(currentList.selectedIndex)
        }
    }

    fun highlightNext() {
        val currentList = list ?: return
        val currentIndex = currentList.selectedIndex
        // Stops at the last item; with an empty model the size - 1 bound is -1, so nothing
        // changes.
        if (currentIndex < currentList.model.size - 1) {
            currentList.selectedIndex = currentIndex + 1
            currentList.ensureIndexIsVisible(currentList.selectedIndex)
        }
    }

    // Same path as a double click, but does nothing when no item is selected.
    fun select() {
        val currentList = list ?: return
        val selectedValue = currentList.selectedValue
        if (selectedValue != null) {
            handleMainListSelection(selectedValue)
        }
    }
}
