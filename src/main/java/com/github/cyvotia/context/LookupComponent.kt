/*
 * Shows a searchable list of one group's items and reports the item the user picks. Each change to
 * the query starts a SwingWorker that runs group.search off the event thread. Each new worker
 * cancels the one before it, so only the latest query's results reach the list. A double-click or
 * the shared keyboard adapter passes the selected item to the handler set through
 * setItemSelectedHandler. Alt+Left cancels any pending search and calls onBack.
 */
package com.github.cyvotia.context

import com.github.cyvotia.context.group.Group
import com.github.cyvotia.context.utils.KeyboardNavigator
import com.github.cyvotia.context.utils.SearchBar
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSeparator
import javax.swing.JTextField
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class LookupComponent(
    private val group: Group,
    private val onBack: () -> Unit
) : JPanel(BorderLayout()) {

    private val itemsList = JBList<LookupItem>()
    private val listModel = DefaultListModel<LookupItem>()
    private var currentItems = listOf<LookupItem>()
    /**
     * Holds only the latest search; searchItems and goBack cancel it so a slower, older query
     * cannot overwrite newer results.
     */
    private var currentSearchWorker: javax.swing.SwingWorker<List<LookupItem>, Void>? = null
    private var itemSelectedHandler: ((LookupItem) -> Unit)? = null
    private lateinit var searchField: JTextField
    private lateinit var searchBar: SearchBar

    init {
        // Must run before searchItems, which calls searchBar.setLoading on the lateinit searchBar;
        // the empty query then fills the initial list.
        setupUI()
        searchItems("")
        setupNavigationShortcuts()
    }

    /**
     * Optional; until it is set, handleItemSelected silently ignores selections.
     */
    fun setItemSelectedHandler(handler: (LookupItem) -> Unit) {
        itemSelectedHandler = handler
    }

    // UI setup: search bar, list, events, and layout
    private fun setupUI() {
        searchBar = SearchBar("Search in ${group.displayName}...")
        searchField = searchBar.setupListNavigation(itemsList)
        searchBar.setListener { query -> onSearchTextChanged(query) }

        searchBar.searchField.border = null
        searchBar.panel.border = JBUI.Borders.empty(8, 8, 0, 8)
        
        // Create search panel with subtle bottom separator
        val searchWithSeparator = JPanel(BorderLayout())
        searchWithSeparator.add(searchBar.panel, BorderLayout.CENTER)
        
        // Subtle separator line
        val separator = JSeparator(SwingConstants.HORIZONTAL)
        separator.foreground = JBColor.border()
        
        // Bottom panel holding the separator, using the list background
        val separatorPanel = JPanel(BorderLayout())
        separatorPanel.isOpaque = true
        // Falls back to JBColor.background() when the look and feel defines no "List.background"
        // colour.
        val listBackground = javax.swing.UIManager.getColor("List.background") ?: JBColor.background()
        separatorPanel.background = listBackground
        separatorPanel.border = JBUI.Borders.empty(0, 8, 4, 8) // Small padding around separator
        separatorPanel.add(separator, BorderLayout.CENTER)
        
        searchWithSeparator.add(separatorPanel, BorderLayout.SOUTH)
        
        add(searchWithSeparator, BorderLayout.NORTH)

        itemsList.model = listModel
        itemsList.cellRenderer = LookupItemRenderer()
        itemsList.selectionMode = ListSelectionModel.SINGLE_SELECTION
        itemsList.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // A single click only selects the row; a double-click on a row reports it.
                if (e.clickCount == 2 && itemsList.selectedIndex >= 0) {
                    handleItemSelected(itemsList.selectedValue)
                    e.consume()
                }
            }
        })
        val scrollPane = JBScrollPane(itemsList)
        scrollPane.border = BorderFactory.createEmptyBorder()
        add(scrollPane, BorderLayout.CENTER)
        // One adapter is attached to the list, the search field and the panel, so the same keys
        // work whichever of them has focus.
        val keyAdapter = KeyboardNavigator.createSearchListNavigationAdapter(itemsList, searchField) { list ->
            handleItemSelected(list.selectedValue as LookupItem)
        }
        itemsList.addKeyListener(keyAdapter)
        searchField.addKeyListener(keyAdapter)
        addKeyListener(keyAdapter)
        // Required for the panel's own key listener to receive events.
        isFocusable = true
        KeyboardNavigator.setupFocusTraversal(this, listOf(searchField, itemsList))
        preferredSize = java.awt.Dimension(400, 500)
    }

    // Keyboard shortcut for back navigation
    private fun setupNavigationShortcuts() {
        // The ancestor condition makes Alt+Left fire while focus is inside the search field or the
        // list, not only on the panel.
        val inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        val actionMap = actionMap
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), "goBack")
        actionMap.put("goBack", createGoBackAction())
    }

    private fun createGoBackAction(): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                goBack()
            }
        }
    }

    private fun goBack() {
        // Cancelling first means the pending worker's done() skips the list update after the user
        // has left.
        currentSearchWorker?.cancel(true)
        onBack()
    }

    private fun focusSearchField() {
        // Guards against calling into searchBar before setupUI has assigned it.
        if (::searchBar.isInitialized) {
            searchBar.requestFocus()
        }
    }

    // Selection handler
    private fun handleItemSelected(item: LookupItem) {
        itemSelectedHandler?.invoke(item)
    }

    // Search event
    private fun onSearchTextChanged(query: String) {
        searchItems(query)
    }

    // Search execution and results update
    private fun searchItems(query: String) {
        currentSearchWorker?.cancel(true)
        // Turned off again only in a worker's done() that was not cancelled, so the newest worker
        // owns the indicator.
        searchBar.setLoading(true)
        
        currentSearchWorker = object : javax.swing.SwingWorker<List<LookupItem>, Void>() {
            override fun doInBackground(): List<LookupItem> {
                // Runs group.search in a coroutine on Dispatchers.IO and blocks only the worker
                // thread until it returns.
                return runBlocking(Dispatchers.IO) {
                    group.search(query)
                }
            }

            override fun done() {
                // done() runs on the event thread; a cancelled worker changes nothing.
                if (!isCancelled) {
                    try {
                        // get() rethrows a failure from group.search; it is logged, and the list
                        // keeps its previous items.
                        updateResultsList(get())
                    } catch (e: Exception) {
                        // Failed searches are logged
                        Logger.getInstance(LookupComponent::class.java)
                            .warn("Search failed in ${group.displayName}", e)
                    }
                    // Cleared after both success and failure.
                    searchBar.setLoading(false)
                }
            }
        }
        currentSearchWorker?.execute()
    }

    // List update
    private fun updateResultsList(results: List<LookupItem>) {
        currentItems = results
        listModel.clear()
        currentItems.forEach { listModel.addElement(it) }
        // With 3 results and focus outside the search field, row 0 is selected; while the field
        // has focus, no row is selected; empty results leave an empty list.
        if (listModel.size > 0) {
            if (!searchField.hasFocus()) {
                itemsList.selectedIndex = 0
            }
        }
    }

    /**
     * Focus moves to the search bar once the panel joins a displayable hierarchy.
     */
    override fun addNotify() {
        super.addNotify()
        focusSearchField()
    }
}
