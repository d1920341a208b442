/*
 * Shows a searchable view of one McpResources group's resources, with one collapsible section for
 * each server name. Construction, every search-bar change and every data-change callback from the
 * group all go through searchItems. It cancels any running SwingWorker, runs group.searchGrouped
 * off the event thread, and then rebuilds contentPanel with a ServerGroupPanel for each map key.
 * Double-clicking an item passes it to the handler given to setItemSelectedHandler, and Alt+Left
 * cancels the search and calls onBack. setupUI must run before searchItems because searchItems
 * uses searchBar, and the init block keeps that order.
 */
package com.github.cyvotia.context

import com.github.cyvotia.context.group.McpResources
import com.github.cyvotia.context.utils.SearchBar
import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker

class ServerGroupLookupComponent(
    private val group: McpResources,
    private val onBack: () -> Unit,
) : JPanel(BorderLayout()) {

    /**
     * Assigned in setupUI and read by searchItems and the data-change listener, so it must be set
     * before either of them runs.
     */
    private lateinit var searchBar: SearchBar
    private val contentPanel = JPanel()

    private var itemSelectedHandler: ((LookupItem) -> Unit)? = null
    private var currentGroupedItems = mapOf<String, List<LookupItem>>()
    /**
     * Only the most recent worker is kept, so a new search or goBack can cancel it before its
     * done() updates the panel.
     */
    private var currentSearchWorker: SwingWorker<Map<String, List<LookupItem>>, Void>? = null
    /**
     * Keyed by server name, and cleared and refilled on every rebuild, so it holds only the
     * sections currently shown.
     */
    private val serverPanels = mutableMapOf<String, ServerGroupPanel>()

    init {
        setupUI()
        searchItems("")
        setupNavigationShortcuts()
        // The listener may fire on any thread, so the new search moves to the event thread and
        // reuses whatever query text is in the field.
        group.setDataChangeListener {
            SwingUtilities.invokeLater {
                searchItems(searchBar.searchField.text)
            }
        }
    }

    fun setItemSelectedHandler(handler: (LookupItem) -> Unit) {
        itemSelectedHandler = handler
    }

    private fun setupUI() {
        searchBar = SearchBar("Search in ${group.displayName}...")
        searchBar.setListener(::searchItems)
        searchBar.panel.border = JBUI.Borders.empty(8)
        add(searchBar.panel, BorderLayout.NORTH)

        contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)

        val wrapperPanel = JPanel(BorderLayout())
        wrapperPanel.add(contentPanel, BorderLayout.NORTH)
        val scrollPane = JBScrollPane(wrapperPanel)
        scrollPane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER

        add(scrollPane, BorderLayout.CENTER)
    }

    private fun setupNavigationShortcuts() {
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Alt+Left work while focus is in the search
        // field or in any section list inside this panel.
        val inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        val actionMap = getActionMap()

        inputMap.put(
            KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, InputEvent.ALT_DOWN_MASK),
            "goBack"
        )

        actionMap.put("goBack", createGoBackAction())
    }

    private fun createGoBackAction(): AbstractAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            goBack()
        }
    }

    private fun goBack() {
        currentSearchWorker?.cancel(true)
        onBack()
    }

    private fun searchItems(query: String) {
        // A cancelled worker's done() skips the update, so a slower earlier query can't replace
        // the results of a newer one.
        currentSearchWorker?.cancel(true)

        searchBar.setLoading(true)
        currentSearchWorker = object : SwingWorker<Map<String, List<LookupItem>>, Void>() {
            override fun doInBackground(): Map<String, List<LookupItem>> {
                // runBlocking bridges the suspending searchGrouped call and holds the worker
                // thread until the IO dispatcher returns a result.
                return runBlocking(Dispatchers.IO) {
                    group.searchGrouped(query)
                }
            }

            override fun done() {
                // done() runs on the event thread, so it is safe to rebuild Swing components here.
                if (!isCancelled) {
                    try {
                        // If get() throws, the previous sections stay on screen, but the loading
                        // indicator is still cleared.
                        val results = get()
                        updateGroupedResultsList(results)
                    } catch (e: Exception) {
                    }
                    searchBar.setLoading(false)
                }
            }
        }
        currentSearchWorker?.execute()
    }

    private fun updateGroupedResultsList(groupedResults: Map<String, List<LookupItem>>) {
        currentGroupedItems = groupedResults
        // Every call is a full rebuild, so collapse state is lost: new panels always start
        // expanded.
        contentPanel.removeAll()
        serverPanels.clear()

        if (groupedResults.isEmpty()) {
            val emptyLabel = JLabel("No resources found")
            emptyLabel.horizontalAlignment = SwingConstants.CENTER
            emptyLabel.border = JBUI.Borders.empty(20)
            contentPanel.add(emptyLabel)
        } else {
            // Sections appear in the map's iteration order.
            groupedResults.forEach { (serverName, items) ->
                val serverPanel = ServerGroupPanel(serverName, items) { selectedItem ->
                    itemSelectedHandler?.invoke(selectedItem)
                }
                serverPanels[serverName] = serverPanel
                contentPanel.add(serverPanel)
            }
        }

        // Components were added or removed after layout, so revalidate recomputes sizes and
        // repaint clears the old content.
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    override fun addNotify() {
        super.addNotify()
        // Deferring the request lets the panel finish joining the visible hierarchy before the
        // search field asks for focus.
        SwingUtilities.invokeLater {
            searchBar.requestFocus()
        }
    }

    /**
     * Shows a header with a toggle arrow and a bold "name (count)" label, with that server's items
     * listed below it. Collapsing hides the list and limits the panel's height to the header.
     */
    private inner class ServerGroupPanel(
        private val serverName: String,
        private val items: List<LookupItem>,
        private val onItemSelected: (LookupItem) -> Unit,
    ) : JPanel(BorderLayout()) {

        private var isExpanded = true
        private val toggleButton = JButton()
        private val itemsList = JBList<LookupItem>()
        private val listModel = DefaultListModel<LookupItem>()

        init {
            border = JBUI.Borders.empty(4, 8)
            // An unbounded maximum size lets the vertical BoxLayout stretch each section to the
            // full width.
            maximumSize = Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE)
            
            setupHeader()
            setupItemsList()
            
            add(itemsList, BorderLayout.CENTER)
            
            updateVisibility()
        }

        private fun setupHeader() {
            val headerPanel = JPanel(BorderLayout())
            headerPanel.border = JBUI.Borders.empty(2, 0)

            toggleButton.icon = AllIcons.General.ArrowDown
            toggleButton.preferredSize = Dimension(16, 16)
            toggleButton.isContentAreaFilled = false
            toggleButton.isBorderPainted = false
            toggleButton.addActionListener { toggleExpansion() }

            val serverLabel = JLabel("${serverName} (${items.size})")
            // OR-ing in BOLD keeps the existing style bits, so an italic font becomes bold italic.
            serverLabel.font = serverLabel.font.deriveFont(serverLabel.font.style or Font.BOLD)

            val leftPanel = JPanel(BorderLayout())
            leftPanel.add(toggleButton, BorderLayout.WEST)
            leftPanel.add(Box.createHorizontalStrut(4), BorderLayout.CENTER)
            leftPanel.add(serverLabel, BorderLayout.EAST)

            headerPanel.add(leftPanel, BorderLayout.WEST)
            add(headerPanel, BorderLayout.NORTH)
        }

        private fun setupItemsList() {
            itemsList.model = listModel
            itemsList.cellRenderer = LookupItemRenderer()
            itemsList.selectionMode = ListSelectionModel.SINGLE_SELECTION
            itemsList.border = JBUI.Borders.empty(2, 16, 4, 4) // Indent items
            // A value of -1 makes the list compute its cell width from the rendered cells.
            itemsList.fixedCellWidth = -1

            itemsList.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // The first click of a double-click sets the selection. The index check skips
                    // double-clicks that leave nothing selected.
                    if (e.clickCount == 2 && itemsList.selectedIndex >= 0) {
                        onItemSelected(itemsList.selectedValue)
                    }
                }
            })

            items.forEach { listModel.addElement(it) }
        }

        private fun toggleExpansion() {
            isExpanded = !isExpanded
            toggleButton.icon = if (isExpanded) AllIcons.General.ArrowDown else AllIcons.General.ArrowRight
            updateVisibility()
        }

        private fun updateVisibility() {
            if (isExpanded) {
                // Refills the model only if it is empty, because setupItemsList already loaded
                // these same items once.
                if (listModel.isEmpty && items.isNotEmpty()) {
                    items.forEach { listModel.addElement(it) }
                }
                
                // Re-attaches the list only if it has been detached, which avoids adding it to
                // this panel twice.
                if (itemsList.parent != this) {
                    add(itemsList, BorderLayout.CENTER)
                }
                itemsList.isVisible = true
                
                maximumSize = Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE)
                // A null value lets the layout compute the preferred size from the children again.
                preferredSize = null
            } else {
                itemsList.isVisible = false
                
                // Index 0 is the header because setupHeader adds it before init adds itemsList.
                // With the 4-pixel top and bottom border and a 20-pixel header, the collapsed
                // height is 28.
                val headerHeight = getComponent(0).preferredSize.height // Header is the first component
                preferredSize = Dimension(preferredSize.width, headerHeight + insets.top + insets.bottom)
                maximumSize = Dimension(Integer.MAX_VALUE, headerHeight + insets.top + insets.bottom)
            }
            
            revalidate()
            repaint()
            
            // The parent's BoxLayout must re-lay out so the sections below move up or down to
            // match the new height.
            parent?.let {
                it.revalidate()
            }
        }
    }
}
