/*
 * Shows a searchable, collapsible view of the tools in a `Tools` group, with results sorted under
 * server names. Each query typed into the search bar goes to `searchItems`. It cancels the
 * previous `SwingWorker`, runs `group.searchGrouped` off the EDT, and in `done()` rebuilds
 * `contentPanel` with one `ServerGroupPanel` per map key. A data-change listener on the group
 * reruns the search with the current text. Double-clicking an item forwards it to the handler
 * registered through `setItemSelectedHandler`, and Alt+Left cancels pending work before calling
 * `onBack`.
 */
package com.github.cyvotia.context

import com.github.cyvotia.context.group.Tools
import com.github.cyvotia.context.utils.SearchBar
import com.intellij.icons.AllIcons
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Font
import java.awt.event.ActionEvent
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
import javax.swing.KeyStroke
import javax.swing.ListSelectionModel
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.SwingWorker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class ToolsGroupedLookupComponent(
    private val group: Tools,
    private val onBack: () -> Unit
) : JPanel(BorderLayout()) {
    private lateinit var searchBar: SearchBar
    private val contentPanel = JPanel()
    private val serverPanels = mutableMapOf<String, ServerGroupPanel>()

    // State
    private var lastQuery = ""
    private var currentGroupedItems: Map<String, List<LookupItem>> = emptyMap()
    /**
     * Kept so the next search or `goBack` can cancel a search that is still running.
     */
    private var currentSearchWorker: SwingWorker<Map<String, List<LookupItem>>, Void>? = null

    // Callbacks
    private var itemSelectedHandler: ((LookupItem) -> Unit)? = null

    fun setItemSelectedHandler(handler: (LookupItem) -> Unit) {
        this.itemSelectedHandler = handler
    }

    /**
     * Order matters here. `setupUI` must run before `searchItems("")` because `searchItems` calls
     * `searchBar.setLoading`, and reading the lateinit `searchBar` before it is assigned throws.
     */
    init {
        setupUI()
        searchItems("")
        setupNavigationShortcuts()

        // ensure UI updates happen on EDT
        group.setDataChangeListener {
            SwingUtilities.invokeLater {
                // The listener may fire from any thread, so the rerun is posted to the EDT and
                // reuses whatever text is in the field at that moment.
                searchItems(if (::searchBar.isInitialized) searchBar.searchField.text else "")
            }
        }
    }

    private fun setupUI() {
        // Search bar
        searchBar = SearchBar("Search in ${group.displayName}...")
        searchBar.setListener { query ->
            searchItems(query)
        }
        searchBar.panel.border = JBUI.Borders.empty(8)

        // Add components to layout
        add(searchBar.panel, BorderLayout.NORTH)

        // Content area with scroll
        contentPanel.layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)

        // Wrap with a panel that expands server containers to fill width
        val contentWrapper = JPanel(BorderLayout())
        // Placing `contentPanel` in `NORTH` gives it its preferred height but the full width, so
        // groups stack at the top instead of being stretched to fill the viewport height.
        contentWrapper.add(contentPanel, BorderLayout.NORTH)

        val scrollPane = JBScrollPane(contentWrapper)
        // With no horizontal scrolling, the content width follows the viewport and rows never
        // scroll sideways.
        scrollPane.horizontalScrollBarPolicy =
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
        add(scrollPane, BorderLayout.CENTER)
    }

    private fun setupNavigationShortcuts() {
        // Alt+Left arrow for going back
        val inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
        // `WHEN_ANCESTOR_OF_FOCUSED_COMPONENT` makes Alt+Left work while focus is anywhere inside
        // this panel, including the search field and the lists.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_DOWN_MASK), "goBack")

        actionMap.put("goBack", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                goBack()
            }
        })
    }

    private fun goBack() {
        currentSearchWorker?.cancel(true)
        onBack()
    }

    private fun searchItems(rawQuery: String) {
        val query = rawQuery.trim()
        lastQuery = query

        // A cancelled worker returns early from `done()`, so stale results never overwrite newer
        // ones. The loading indicator stays on until the replacing worker finishes.
        currentSearchWorker?.cancel(true)

        searchBar.setLoading(true)
        currentSearchWorker = object : SwingWorker<Map<String, List<LookupItem>>, Void>() {
            override fun doInBackground(): Map<String, List<LookupItem>> {
                // bridge coroutine -> blocking; safe because called off-EDT by SwingWorker
                return runBlocking(Dispatchers.IO) {
                    group.searchGrouped(query)
                }
            }

            override fun done() {
                // A cancelled worker leaves the panel and the loading state untouched.
                if (isCancelled) return
                try {
                    val results = get()
                    updateGroupedResultsList(results)
                } catch (e: Exception) {
                    // Any failure from `get()`, such as an exception thrown by `searchGrouped`, is
                    // shown as the empty "No tools found" state.
                    updateGroupedResultsList(emptyMap())
                }
                searchBar.setLoading(false)
            }
        }

        currentSearchWorker?.execute()
    }

    /**
     * Everything is rebuilt from scratch, so each new `ServerGroupPanel` starts expanded and
     * earlier collapse choices are not kept.
     */
    private fun updateGroupedResultsList(grouped: Map<String, List<LookupItem>>) {
        currentGroupedItems = grouped

        contentPanel.removeAll()
        serverPanels.clear()

        if (grouped.isEmpty()) {
            val emptyLabel = JLabel("No tools found")
            emptyLabel.horizontalAlignment = SwingConstants.CENTER
            emptyLabel.border = JBUI.Borders.empty(20)
            contentPanel.add(emptyLabel)
        } else {
            // Groups appear in the map's iteration order.
            grouped.forEach { (serverName, items) ->
                val serverPanel = ServerGroupPanel(serverName, items) { selectedItem ->
                    itemSelectedHandler?.invoke(selectedItem)
                }
                serverPanels[serverName] = serverPanel
                contentPanel.add(serverPanel)
            }
        }

        // update accessibility
        val totalItems = grouped.values.sumOf { it.size }
        searchBar.updateAccessibleText(totalItems)

        contentPanel.revalidate()
        contentPanel.repaint()
    }

    override fun addNotify() {
        super.addNotify()
        // Deferring the focus request lets it run after the component is attached and shown, when
        // a focus request can take effect.
        SwingUtilities.invokeLater {
            searchBar.requestFocus()
        }
    }

    /**
     * One titled group of results. Its header holds a toggle button and a bold label, and a
     * single-selection list sits below.
     */
    private inner class ServerGroupPanel(
        private val serverName: String,
        private val items: List<LookupItem>,
        private val onItemSelected: (LookupItem) -> Unit
    ) : JPanel(BorderLayout()) {

        val model = DefaultListModel<LookupItem>()
        val list = JBList<LookupItem>()

        private var expanded = true

        private val toggleButton = JButton()

        init {
            border = JBUI.Borders.empty(4, 8)
            // An unbounded maximum size lets the parent's vertical `BoxLayout` stretch the panel
            // to the full width.
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
            setupHeader()
            setupList()
            add(list, BorderLayout.CENTER)
            updateVisibility()
        }

        private fun setupHeader() {
            val headerPanel = JPanel(BorderLayout())
            headerPanel.border = JBUI.Borders.empty(2, 0)

            toggleButton.icon = AllIcons.General.ArrowDown
            toggleButton.preferredSize = Dimension(16, 16)
            toggleButton.isContentAreaFilled = false
            toggleButton.isBorderPainted = false
            toggleButton.addActionListener {
                toggleExpansion()
            }

            // Shows the server name and item count, for example "serverA (3)".
            val serverLabel = JLabel("$serverName (${items.size})")
            serverLabel.font = serverLabel.font.deriveFont(serverLabel.font.style or Font.BOLD)

            val leftPanel = JPanel(BorderLayout())
            leftPanel.add(toggleButton, BorderLayout.WEST)
            leftPanel.add(Box.createHorizontalStrut(4), BorderLayout.CENTER)
            leftPanel.add(serverLabel, BorderLayout.EAST)
            headerPanel.add(leftPanel, BorderLayout.WEST)

            add(headerPanel, BorderLayout.NORTH)
        }

        private fun setupList() {
            list.model = model
            list.cellRenderer = LookupItemRenderer()
            list.selectionMode = ListSelectionModel.SINGLE_SELECTION
            list.border = JBUI.Borders.empty(2, 16, 4, 4)

            // Add mouse support for double-click to select
            list.addMouseListener(object : MouseAdapter() {
                override fun mouseClicked(e: MouseEvent) {
                    // The first click selects the row, so on a double-click `selectedIndex`
                    // already points at the clicked item. The `>= 0` check skips double-clicks
                    // when nothing is selected.
                    if (e.clickCount == 2 && list.selectedIndex >= 0) {
                        onItemSelected(list.selectedValue)
                    }
                }
            })

            items.forEach { model.addElement(it) }
        }

        // Toggle function
        private fun toggleExpansion() {
            expanded = !expanded
            toggleButton.icon = if (expanded) AllIcons.General.ArrowDown else AllIcons.General.ArrowRight
            updateVisibility()
        }

        private fun updateVisibility() {

            if (expanded) {
                // Refills the model only when it is empty, so repeated expansions never add
                // duplicate rows.
                if (model.isEmpty() && items.isNotEmpty()) {
                    items.forEach { model.addElement(it) }
                }
                // The list is already added in `init`, so this is only a guard and normally does
                // nothing.
                if (list.parent != this) {
                    add(list, BorderLayout.CENTER)
                }
                list.isVisible = true

                maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
                // Clearing the fixed size set while collapsed lets the layout compute the height
                // from the header plus the list again.
                preferredSize = null
            } else {
                list.isVisible = false

                // Index 0 is the header panel, because `setupHeader` adds it before the list is
                // added.
                val headerHeight = getComponent(0).preferredSize.height
                // The collapsed height is the header height plus the border insets; for example, a
                // 20 px header with the 4 px top and bottom border gives 28 px.
                preferredSize = Dimension(preferredSize.width, headerHeight + insets.top + insets.bottom)
                maximumSize = Dimension(Int.MAX_VALUE, headerHeight + insets.top + insets.bottom)
            }

            revalidate()
            repaint()
            // The parent is revalidated as well, so the surrounding `BoxLayout` moves the groups
            // below into the freed or newly needed space.
            parent?.revalidate()
        }
    }
}
