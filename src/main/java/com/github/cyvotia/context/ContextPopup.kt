/*
 * Builds and drives a popup for choosing context items: a main list of groups, an
 * add-all-open-files action and the top file matches, plus a drill-down view for each group. show
 * creates the panel and popup, and every view change goes through setContentWithHeader, which
 * swaps the panel content, records currentComponent and schedules a resize. Searches run on an IO
 * coroutine through fileGroup and rebuild the list model on the EDT, and a newer search cancels
 * the previous job. Resizing shifts the popup upward so its bottom edge stays put above the anchor
 * component, and chosen items are passed to onItemSelected.
 */
package com.github.cyvotia.context

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.context.action.AddAllOpenFiles
import com.github.cyvotia.context.group.Action
import com.github.cyvotia.context.group.Files
import com.github.cyvotia.context.group.Folders
import com.github.cyvotia.context.group.Group
import com.github.cyvotia.context.group.McpResources
import com.github.cyvotia.context.group.Tools
import com.github.cyvotia.context.utils.KeyboardNavigator
import com.github.cyvotia.context.utils.SearchBar
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.IconButton
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.JBColor
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.Point
import java.awt.Toolkit
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSeparator
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.UIManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * getCurrentContextFiles is handed to the Files, McpResources, Tools and AddAllOpenFiles
 * instances, while Folders gets an empty set instead; onItemSelected receives whatever those
 * groups and actions pass to their callbacks.
 */
class ContextPopup(
    private val project: Project,
    private val onItemSelected: (Any) -> Unit = {},
    private val getCurrentContextFiles: () -> Set<String>
) {
    // Stays null until show runs, so the popup?.cancel() calls in selection handlers do nothing
    // before then.
    private var popup: JBPopup? = null

    // setContentWithHeader does nothing to the UI while this is null, though it still records
    // currentComponent.
    private var mainPanel: JPanel? = null
    // Read by calculateOptimalHeight to switch to template-form sizing when the variable input
    // view is shown.
    private var currentComponent: JComponent? = null
    private val minPopupSize = Dimension(DEFAULT_WIDTH, DEFAULT_HEIGHT)
    // The single Files instance used for searching and for handling LookupItem picks; the Files
    // entry shown as a group row is a separate instance built by createGroups.
    private val fileGroup = Files(project, getCurrentContextFiles)
    // Kept so each new search can cancel the one still running.
    private var currentSearchJob: Job? = null
    // One instance reused across searches and appended only when the search text is empty.
    private val addAllOpenFilesAction = AddAllOpenFiles(project, getCurrentContextFiles)

    companion object {
        const val DEFAULT_WIDTH = 450
        const val DEFAULT_HEIGHT = 150
        const val POPUP_TITLE = "Context"

    }

    // Builds new group instances on every call, in the order Files, Folders, Tools, McpResources;
    // the MCP groups appear only if the feature flag is on at call time.
    private fun createGroups(): List<Group> {
        val mcpResourcesGroup = if (FeatureFlagManager.isMcpEnabled) McpResources(project, getCurrentContextFiles) else null
        val mcpToolsGroup = if (FeatureFlagManager.isMcpEnabled) Tools(project, getCurrentContextFiles) else null
        return listOfNotNull(
            Files(project, getCurrentContextFiles),
            Folders(project, emptySet()),
            mcpToolsGroup,
            mcpResourcesGroup
        )
    }

    /**
     * Shows the context popup relative to the provided component
     */
    fun show(relativeTo: JComponent) {
        // A fresh panel per show; showMainList fills it before the popup exists, and the resize it
        // schedules runs later on the EDT.
        mainPanel = JPanel(BorderLayout())
        showMainList()

        val builder = JBPopupFactory.getInstance()
            .createComponentPopupBuilder(mainPanel!!, null)
            .setTitle(null)
            .setResizable(true)
            .setMovable(false)
            .setRequestFocus(true)
            .setCancelOnClickOutside(true)
            .setCancelOnOtherWindowOpen(true)
            .setMinSize(minPopupSize)
            .setCancelKeyEnabled(true)
            .setCancelButton(IconButton("Close", AllIcons.Actions.Close))

        popup = builder.createPopup()

        // The location is computed while the main list is current, so it uses the estimated list
        // height.
        val showPoint = updatePopupLocation(relativeTo)

        popup?.show(showPoint)
        // Runs after show because the popup's size and screen location are only meaningful once it
        // is displayed.
        updatePopupSize()
    }

    /**
     * Updates popup location directly above the component with appropriate adjustments.
     */
    private fun updatePopupLocation(relativeTo: JComponent): RelativePoint {
        val topOffset = if (relativeTo.border != null) relativeTo.border.getBorderInsets(relativeTo).top else 0
        val leftOffset = if (relativeTo.border != null) relativeTo.border.getBorderInsets(relativeTo).left else 0
        // A negative offset puts the popup above the component: with the list height of 344 and a
        // top inset of 2, the popup starts 342 pixels above the component's origin.
        val verticalOffset = -calculateOptimalHeight() + topOffset

        return RelativePoint(relativeTo, Point(leftOffset, verticalOffset))
    }

    // For the template form, the form's preferred height is clamped between 200 and 70% of screen
    // height; otherwise a fixed estimate is used.
    private fun calculateOptimalHeight(): Int {
        if (currentComponent is TemplateVariableInputComponent) {
            val preferredHeight = (currentComponent as TemplateVariableInputComponent).getPreferredTotalHeight()
            val maxHeight = (Toolkit.getDefaultToolkit().screenSize.height * 0.7).toInt()
            return preferredHeight.coerceIn(200, maxHeight)
        }

        // The row count is fixed at 8, so the estimate ignores how many rows the list actually
        // holds: 100 + 8 × 28 + 20 = 344, which on a 1080-pixel screen stays under the 756 cap.
        val baseHeight = 100
        val itemHeight = 28
        val contentCount = 8
        val estimatedHeight = baseHeight + (contentCount * itemHeight) + 20
        val maxHeight = (Toolkit.getDefaultToolkit().screenSize.height * 0.7).toInt()
        return estimatedHeight.coerceIn(160, maxHeight)
    }

    private fun updatePopupSize() {
        val optimalHeight = calculateOptimalHeight()

        mainPanel?.preferredSize = Dimension(DEFAULT_WIDTH, optimalHeight)
        mainPanel?.revalidate()

        popup?.let { p ->
            val currentSize = p.size
            if (currentSize != null) {
                val currentHeight = currentSize.height
                // Moving y up by the growth keeps the bottom edge fixed: growing from 344 to 500
                // raises the top by 156 pixels.
                val heightDiff = optimalHeight - currentHeight

                p.size = Dimension(DEFAULT_WIDTH, optimalHeight)
                val currentLocation = p.locationOnScreen
                p.setLocation(Point(currentLocation.x, currentLocation.y - heightDiff))
            } else {
                p.size = Dimension(DEFAULT_WIDTH, optimalHeight)
            }
        }
    }

    private fun showMainList() {
        setContentWithHeader(createMainListComponent(), POPUP_TITLE, null)
    }

    // Replaces everything in mainPanel with a header (optional back button plus centered title)
    // and the given component; the back button appears only when onBack is provided.
    private fun setContentWithHeader(component: JComponent, titleText: String = POPUP_TITLE, onBack: (() -> Unit)? = null) {
        mainPanel?.let { panel ->
            panel.removeAll()
            val headerPanel = JPanel(BorderLayout()).apply {
                border = JBUI.Borders.empty(8, 4, 8, 12)
                if (onBack != null) {
                    val backButton = JButton(AllIcons.Actions.Back).apply {
                        preferredSize = Dimension(32, 32)
                        isContentAreaFilled = false
                        isBorderPainted = false
                        addActionListener { onBack() }
                        isFocusable = true
                        toolTipText = "Go back"
                    }
                    add(backButton, BorderLayout.WEST)
                }
                val titleLabel = JBLabel(titleText).apply {
                    font = font.deriveFont(Font.BOLD, 14f)
                    horizontalAlignment = SwingConstants.CENTER
                    border = if (onBack != null) JBUI.Borders.emptyLeft(8) else JBUI.Borders.empty()
                }
                add(titleLabel, BorderLayout.CENTER)
            }

            panel.add(headerPanel, BorderLayout.NORTH)
            panel.add(component, BorderLayout.CENTER)
            panel.revalidate()
            panel.repaint()
            // Deferred so the resize runs after this revalidation and any pending layout work.
            SwingUtilities.invokeLater { updatePopupSize() }
        }
        currentComponent = component
    }

    private fun createMainListComponent(): JComponent {
        val panel = JPanel(BorderLayout())
        val listModel = DefaultListModel<Any>()
        val list = JBList(listModel).apply {
            cellRenderer = LookupItemRenderer()
            selectionMode = ListSelectionModel.SINGLE_SELECTION
            border = JBUI.Borders.empty()
            // -1 lets the renderer decide the height of each row instead of using one fixed
            // height.
            fixedCellHeight = -1
        }

        val searchBar = SearchBar("Search...")
        // Returns the text field that the list navigation is wired to; it also receives the shared
        // key adapter below.
        val searchField = searchBar.setupListNavigation(list)

        searchBar.searchField.border = null
        searchBar.panel.border = JBUI.Borders.empty(8, 8, 0, 8)

        val searchWithSeparator = JPanel(BorderLayout()).apply {
            add(searchBar.panel, BorderLayout.CENTER)
            val separator = JSeparator(SwingConstants.HORIZONTAL).apply {
                foreground = JBColor.border()
            }
            add(JPanel(BorderLayout()).apply {
                isOpaque = true
                background = UIManager.getColor("List.background") ?: JBColor.background()
                border = JBUI.Borders.empty(0, 8, 4, 8)
                add(separator, BorderLayout.CENTER)
            }, BorderLayout.SOUTH)
        }
        panel.add(searchWithSeparator, BorderLayout.NORTH)

        // Every change of search text starts a new searchEverywhere, which cancels the previous
        // one.
        searchBar.setListener { searchText -> searchEverywhere(searchText, listModel, searchBar) }

        // Installed on the list, the search field and the panel so keyboard selection works from
        // whichever one has focus.
        val keyAdapter = KeyboardNavigator.createSearchListNavigationAdapter(list, searchField) { selectedList ->
            handleMainListSelection(selectedList.selectedValue)
        }
        list.addKeyListener(keyAdapter)
        searchField.addKeyListener(keyAdapter)
        panel.addKeyListener(keyAdapter)
        panel.isFocusable = true

        KeyboardNavigator.setupFocusTraversal(panel, listOf(searchField, list))

        list.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only double clicks select; a single click just moves the list selection.
                if (e.clickCount == 2 && list.selectedIndex >= 0) {
                    handleMainListSelection(list.selectedValue)
                    e.consume()
                }
            }
        })

        JBScrollPane(list).apply {
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            border = BorderFactory.createEmptyBorder()
            panel.add(this, BorderLayout.CENTER)
        }

        // The initial empty-text search lists all groups and the add-all action; it finishes
        // asynchronously on the EDT.
        searchEverywhere("", listModel, searchBar)

        if (listModel.size() > 0) {
            list.selectedIndex = 0
        }

        // Deferred so focus is requested after the panel has been added and shown.
        SwingUtilities.invokeLater { searchBar.requestFocus() }
        return panel
    }

    private fun searchEverywhere(searchText: String, listModel: DefaultListModel<Any>, searchBar: SearchBar) {
        currentSearchJob?.cancel()
        // When the project has no coroutine scope, no search runs and the list stays as it is.
        currentSearchJob = CopilotPluginService.getCoroutineScope(project)?.launch(Dispatchers.IO) {
            val fileResults = fileGroup.search(searchText)

            withContext(Dispatchers.EDT) {
                // Skips the list rebuild when this search was cancelled while the file search ran
                // on the IO thread.
                if (!currentSearchJob!!.isCancelled) {
                    listModel.clear()
                    val groups = createGroups()
                    // Group rows are matched by display name, case-insensitively; blank text keeps
                    // every group.
                    val filteredGroups =
                        if (searchText.isBlank()) groups else groups.filter {
                            it.displayName.contains(
                                searchText, ignoreCase = true
                            )
                        }
                    filteredGroups.forEach { listModel.addElement(it) }
                    // This uses isEmpty, not isBlank, so text made only of spaces still shows all
                    // groups but leaves out the add-all action.
                    if (searchText.isEmpty()) {
                        listModel.addElement(addAllOpenFilesAction)
                    }
                    // At most five file matches are listed, while the accessible text reports the
                    // full match count.
                    fileResults.take(5).forEach { listModel.addElement(it) }

                    searchBar.setLoading(false)
                    searchBar.updateAccessibleText(fileResults.size)
                }
            }
        }
    }

    // Other values, including null when nothing is selected, are ignored; picks from the main list
    // do not close the popup here.
    private fun handleMainListSelection(selectedValue: Any?) {
        when (selectedValue) {
            is LookupItem -> fileGroup.handleSelection(selectedValue) { file -> onItemSelected(file) }
            is Group -> showGroupItems(selectedValue)
            is Action -> selectedValue.handleSelection { file -> onItemSelected(file) }
        }
    }

    // Each group kind gets its own view whose back action returns to the main list; a finished
    // pick calls onItemSelected and then closes the popup.
    private fun showGroupItems(group: Group) {
        if (group is McpResources) {
            val serverGroupComponent = ServerGroupLookupComponent(group) {
                showMainList()
            }.apply {
                // A template pick either finishes with a file, closing the popup, or hands over
                // the variables that still need values, which switches to the variable form.
                setItemSelectedHandler { item ->
                    group.handleTemplateSelection(item, { file ->
                        onItemSelected(file)
                        popup?.cancel()
                    }, { templateName, templateUri, variables, serverName, onVariablesFilled ->
                        showTemplateVariableInput(templateName, templateUri, variables, serverName, onVariablesFilled)
                    })
                }
            }
            setContentWithHeader(serverGroupComponent, group.displayName) { showMainList() }
        } else if (group is Tools) {
            val groupedComponent = ToolsGroupedLookupComponent(group) {
                showMainList()
            }.apply {
                setItemSelectedHandler { item ->
                    group.handleSelection(item) { file ->
                        onItemSelected(file)
                        popup?.cancel()
                    }
                }
            }
            setContentWithHeader(groupedComponent, group.displayName) { showMainList() }
        } else {
            val lookupComponent = LookupComponent(group) {
                showMainList()
            }.apply {
                setItemSelectedHandler { item ->
                    group.handleSelection(item) { file ->
                        onItemSelected(file)
                        popup?.cancel()
                    }
                }
            }
            setContentWithHeader(lookupComponent, group.displayName) { showMainList() }
        }
    }

    // Callbacks in order: submitted values go to onVariablesFilled, cancel closes the popup, back
    // reopens the resources view, and size changes trigger a deferred resize.
    fun showTemplateVariableInput(templateName: String, templateUri: String, variables: List<TemplateVariableDescriptor>, serverName: String, onVariablesFilled: (Map<String, String>) -> Unit) {
        val variableInputComponent = TemplateVariableInputComponent(project, templateName, variables, templateUri, serverName, { values ->
            onVariablesFilled(values)
        }, {
            popup?.cancel()
        }, {
            // The resources view is rebuilt from a new createGroups list, so with the MCP flag off
            // this back action does nothing.
            createGroups().find { it is McpResources }?.let { group -> showGroupItems(group) }
        }, {
            SwingUtilities.invokeLater { updatePopupSize() }
        })


        // The header's back button does the same as the form's own back callback.
        setContentWithHeader(variableInputComponent, "Template Variables") {
            createGroups().find { it is McpResources }?.let { group ->
                showGroupItems(group)
            }
        }
    }

}
