/*
 * A non-modal dialog that pages through MCP servers from the configured registry and lets the user
 * install or uninstall them in the MCP configuration. Searches run as coroutines on
 * backgroundScope and hand results to the EDT. There, a CardLayout switches between the loading,
 * table, error and config views, and the table model gets rows in pages of pageSize, chained by
 * the registry's nextCursor. Scrolling near the bottom of the table asks for the next page.
 * Install and uninstall run as IDE background tasks that rewrite the "servers" object of the
 * configuration JSON. Both then update installedServers, the set of "baseUrl|name" keys that the
 * Actions column reads to choose between Install and Uninstall buttons.
 */
package com.github.cyvotia.mcp.registry.dialog

import com.github.cyvotia.mcp.agent.rpc.command.McpRegistryServerDetail
import com.github.cyvotia.mcp.registry.service.InstallationOption
import com.github.cyvotia.mcp.registry.service.McpRegistryService
import com.github.cyvotia.mcp.service.McpConfigurationService
import com.github.cyvotia.settings.mcp.McpConfigurable
import com.github.cyvotia.util.CopilotNotificationUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBOptionButton
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.Insets
import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.AbstractCellEditor
import javax.swing.Action
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JProgressBar
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

/**
 * MCP Registry search and installation dialog using background threads for network operations
 */
class McpRegistryDialog(private val project: Project?) : DialogWrapper(project) {
    /**
     * Both services come from their getInstance singletons and are used from background threads as
     * well as the EDT.
     */
    private val registryService = McpRegistryService.getInstance()
    private val configService = McpConfigurationService.getInstance()
    private val gson = Gson()
    /**
     * Rows are held by this inner model; the table and its Actions column renderer and editor all
     * read items through it.
     */
    private val tableModel = McpRegistryTableModel()
    private val table = JBTable(tableModel)
    private val searchField = JBTextField()
    private val loadingLabel = JBLabel("Loading MCP registry...", SwingConstants.CENTER)
    private val errorLabel = JBLabel("", SwingConstants.CENTER)
    /**
     * createCenterPanel replaces the CardLayout passed here with the cardLayout field, so every
     * card switch must go through cardLayout.show(centerPanel, ...).
     */
    private val centerPanel = JPanel(CardLayout())
    private val cardLayout = CardLayout()
    /**
     * Assigned in createCenterPanel, which DialogWrapper.init() calls, so it is only usable after
     * init() in the init block.
     */
    private lateinit var tableScrollPane: JBScrollPane
    private val progressBar = JProgressBar()

    // Background thread management
    private val backgroundScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * The handles of the current first-page search and page append; loadRegistry cancels both
     * before it starts a new search.
     */
    @Volatile
    private var searchJob: Job? = null
    @Volatile
    private var loadMoreJob: Job? = null
    /**
     * Wraps the read-modify-write of the configuration during install, so installs started from
     * this dialog do not interleave their reads and saves.
     */
    private val configLock = Any()
    // Track installed servers for quick lookup - use registry base URL + server name as key
    @Volatile
    private var installedServers = setOf<String>()
    /**
     * Set before the scan coroutine is launched and cleared in its finally block, so a second call
     * made during a scan returns without scanning.
     */
    @Volatile
    private var isLoadingInstalledServers = false

    // Pagination state
    private val pageSize = 30
    /**
     * The cursor to pass for the next page. It is null for the first page and is replaced by each
     * response's nextCursor.
     */
    @Volatile
    private var currentCursor: String? = null
    /**
     * False once a response comes back with a null or empty nextCursor, which stops the scroll
     * listener from asking for more pages.
     */
    @Volatile
    private var hasMoreData = true
    /**
     * Guards loadMoreData so that only one page request is in flight. It is read by the scroll
     * listener on the EDT.
     */
    @Volatile
    private var isLoadingMore = false
    /**
     * The trimmed query of the last full search, reused by loadMoreData so later pages follow the
     * same search even if the field has been edited since.
     */
    @Volatile
    private var currentQuery = ""

    /**
     * Creates a unique key for a registry server based on registry base URL and server name
     */
    private fun createRegistryServerKey(registryBaseUrl: String?, serverName: String): String {
        // For example, base URL B and name N give "B|N". A null base URL is rendered by the string
        // template as "null|N".
        return "$registryBaseUrl|$serverName"
    }

    /**
     * Creates a unique key for a registry MCP server item using current registry and server name
     */
    private fun createRegistryServerKey(item: McpRegistryServerDetail): String {
        // Uses the registry URL configured now, so after a URL change, items match only servers
        // whose stored baseUrl equals the new URL.
        val currentRegistryBaseUrl = registryService.getRegistryBaseUrl()
        val serverName = McpRegistryService.getServerName(item)
        return createRegistryServerKey(currentRegistryBaseUrl, serverName)
    }

    /**
     * Order matters: init() builds the UI through createCenterPanel, setupTable needs the table's
     * three columns, and loadRegistry needs cardLayout already set on centerPanel.
     */
    init {
        title = "MCP Registry"
        setSize(900, 600)
        isModal = false

        // DialogWrapper.init() calls createCenterPanel, which sets tableScrollPane and the card
        // layout.
        init()
        setupTable()
        loadRegistry()
    }

    /**
     * Registers three cards, "loading", "table" and "error". showConfigurationNeededState adds a
     * fourth, "config", when it is needed.
     */
    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())

        // Top panel with search
        val topPanel = createTopPanel()
        panel.add(topPanel, BorderLayout.NORTH)

        // Center panel with cards for different states
        centerPanel.layout = cardLayout

        // Loading panel
        centerPanel.add(loadingLabel, "loading")

        // Table panel with table and progress bar
        val tablePanel = JPanel(BorderLayout())
        // The infinite-scroll listener is attached to this scroll pane's viewport.
        tableScrollPane = JBScrollPane(table)

        // Setup infinite scrolling on the scrollpane viewport
        setupInfiniteScrollForScrollPane(tableScrollPane)

        tablePanel.add(tableScrollPane, BorderLayout.CENTER)

        // Progress bar for loading more data
        progressBar.isIndeterminate = true
        progressBar.isVisible = false
        // A height of 3 keeps the indeterminate bar below the table as a thin strip while
        // loadMoreData runs.
        progressBar.preferredSize = Dimension(0, 3) // Thin progress bar
        // Make progress bar thinner using client properties
        progressBar.putClientProperty("JProgressBar.stripeWidth", 2)
        tablePanel.add(progressBar, BorderLayout.SOUTH)

        centerPanel.add(tablePanel, "table")

        centerPanel.add(errorLabel, "error")

        panel.add(centerPanel, BorderLayout.CENTER)

        return panel
    }

    private fun createTopPanel(): JPanel {
        val panel = JPanel(BorderLayout())
        panel.border = JBUI.Borders.empty(10)

        // Search field and refresh button
        val searchPanel = JPanel(FlowLayout(FlowLayout.LEFT))
        searchPanel.add(JBLabel("Search:"))

        searchField.preferredSize = Dimension(200, searchField.preferredSize.height)
        // Pressing Enter in the field starts a new search from the first page.
        searchField.addActionListener {
            loadRegistry()
        }
        searchPanel.add(searchField)

        val refreshButton = JButton(AllIcons.Actions.Refresh).apply {
            isBorderPainted = false
            isContentAreaFilled = false
            isFocusPainted = false
            margin = Insets(0, 0, 0, 0)
            preferredSize = Dimension(16, 16)
            toolTipText = "Refresh"
        }
        // Refresh reruns the current query from scratch. It is also the way to reload after the
        // registry URL has been set.
        refreshButton.addActionListener {
            loadRegistry()
        }
        searchPanel.add(Box.createHorizontalStrut(12))
        searchPanel.add(refreshButton)

        val editButton = JButton(AllIcons.General.Settings).apply {
            isBorderPainted = false
            isContentAreaFilled = false
            isFocusPainted = false
            margin = Insets(0, 0, 0, 0)
            preferredSize = Dimension(16, 16)
            toolTipText = "Configure MCP Registry URL"
        }
        editButton.addActionListener {
            // Opens the MCP settings page. Nothing reloads when it closes, so a new URL takes
            // effect on the next Refresh or search.
            ShowSettingsUtil.getInstance().showSettingsDialog(project, McpConfigurable::class.java)
        }
        searchPanel.add(Box.createHorizontalStrut(12))
        searchPanel.add(editButton)

        panel.add(searchPanel, BorderLayout.CENTER)

        return panel
    }

    private fun setupTable() {
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        table.setShowGrid(true)
        table.gridColor = JBColor.border()

        // Set column widths
        val columnModel = table.columnModel
        // Indices 0 to 2 match the model's columns Name, Description and Actions.
        columnModel.getColumn(0).preferredWidth = 200 // Name column
        columnModel.getColumn(1).preferredWidth = 400 // Description column
        columnModel.getColumn(2).preferredWidth = 200 // Actions column

        // Left align Name and Description columns
        val leftAlignedRenderer = DefaultTableCellRenderer()
        leftAlignedRenderer.horizontalAlignment = SwingConstants.LEFT
        columnModel.getColumn(0).cellRenderer = leftAlignedRenderer
        columnModel.getColumn(1).cellRenderer = leftAlignedRenderer

        // Make header text left-aligned to match content
        val leftAlignedHeaderRenderer = DefaultTableCellRenderer()
        leftAlignedHeaderRenderer.horizontalAlignment = SwingConstants.LEFT
        leftAlignedHeaderRenderer.font = leftAlignedHeaderRenderer.font.deriveFont(Font.BOLD)
        columnModel.getColumn(0).headerRenderer = leftAlignedHeaderRenderer
        columnModel.getColumn(1).headerRenderer = leftAlignedHeaderRenderer

        // Action buttons for the Actions column
        columnModel.getColumn(2).cellRenderer = ActionButtonRenderer()
        // The renderer only paints the buttons. Clicks reach the editor's live buttons, because
        // the model marks column 2 as editable.
        columnModel.getColumn(2).cellEditor = ActionButtonEditor()
    }

    private fun setupInfiniteScrollForScrollPane(scrollPane: JBScrollPane) {
        // Use EDT-safe approach with proper thread handling
        ApplicationManager.getApplication().invokeLater {
            val viewport = scrollPane.viewport
            var lastScrollPosition = 0
            var isInitialized = false

            viewport.addChangeListener {
                val visibleRect = viewport.viewRect
                val viewSize = viewport.viewSize

                // Initialize on first change when viewport is ready
                if (!isInitialized) {
                    // Events during the first layout are ignored until the view is over 200 px
                    // tall and the visible area over 100 px. The first such event only records the
                    // position and does not load.
                    if (viewSize.height > 200 && visibleRect.height > 100) {
                        lastScrollPosition = visibleRect.y
                        isInitialized = true
                    }
                    return@addChangeListener
                }

                // Only trigger on downward scroll
                val currentScrollPosition = visibleRect.y
                // An upward or unchanged scroll only updates the stored position, so a page loads
                // only on a downward move.
                if (currentScrollPosition <= lastScrollPosition) {
                    lastScrollPosition = currentScrollPosition
                    return@addChangeListener
                }

                lastScrollPosition = currentScrollPosition

                // Calculate if we're near the bottom
                if (viewSize.height > 0 && visibleRect.height > 0) {
                    val bottomPosition = visibleRect.y + visibleRect.height
                    // For example, with a view 1000 px tall the threshold is 850. A visible rect
                    // at y=700 with height 200 ends at 900, so the next page is requested.
                    val scrollThreshold = viewSize.height * 0.85

                    // hasMoreData and isLoadingMore are checked here and again in loadMoreData, so
                    // repeated scroll events near the bottom start only one request.
                    if (bottomPosition >= scrollThreshold && hasMoreData && !isLoadingMore) {
                        loadMoreData()
                    }
                }
            }
        }
    }

    /**
     * Starts a new search from the current field text. It resets paging, clears the table and
     * cancels earlier search and append jobs, so their late results are not shown.
     */
    private fun loadRegistry() {
        val query = searchField.text.trim()

        // Show loading state immediately
        showLoadingState()

        // Reset pagination state
        currentQuery = query
        // A null cursor asks the registry for the first page.
        currentCursor = null
        hasMoreData = true
        tableModel.clearItems()
        // Cancelling the append job as well stops a page from the previous query being appended to
        // the new results.
        searchJob?.cancel()
        loadMoreJob?.cancel()
        isLoadingMore = false
        progressBar.isVisible = false

        // Load data in background using coroutines
        searchJob = backgroundScope.launch {
            try {
                // The installed-server scan starts only after this call succeeds. If the search
                // throws, installedServers keeps its previous contents.
                val response = registryService.searchMcpServersFromRegistry(query, pageSize, currentCursor)

                // Load installed servers in background as well
                loadInstalledServersInBackground()

                runInEdt {
                    // coroutineContext here belongs to the launching coroutine, so results from a
                    // search that a newer loadRegistry has cancelled are dropped on the EDT.
                    if (coroutineContext.job.isCancelled) return@runInEdt
                    // Update table with results
                    tableModel.updateItems(response.servers.map { it.server })
                    currentCursor = response.metadata?.nextCursor
                    // For example, a nextCursor of "" or null means the registry has no further
                    // pages, so scrolling stops loading.
                    hasMoreData = !currentCursor.isNullOrEmpty()

                    showTableState()

                }
            } catch (e: Exception) {
                runInEdt {
                    if (coroutineContext.job.isCancelled) return@runInEdt
                    // The configuration-needed view is chosen only by matching this text in the
                    // exception message. Any other failure goes to the error card.
                    if (e.message?.contains("MCP Registry URL is not configured") == true) {
                        showConfigurationNeededState()
                    } else {
                        // Shows the message of the cause's cause when there is one and falls back
                        // to the top-level message, so a wrapped network error shows its
                        // underlying reason.
                        val errorMessage = "Failed to load MCP registry: ${e.cause?.cause?.message ?: e.message}"
                        showErrorState(errorMessage)
                    }
                }
            }
        }
    }

    /**
     * Fetches the page after currentCursor for currentQuery and appends it. It is called only from
     * the scroll listener on the EDT, which is why the progress bar is touched directly here.
     */
    private fun loadMoreData() {
        if (isLoadingMore || !hasMoreData) return

        isLoadingMore = true
        progressBar.isIndeterminate = true
        progressBar.isVisible = true

        // Load more data in background
        loadMoreJob = backgroundScope.launch {
            try {
                // Reads currentCursor when the coroutine runs. loadRegistry resets it to null only
                // after cancelling this job.
                val response = registryService.searchMcpServersFromRegistry(currentQuery, pageSize, currentCursor)

                runInEdt {
                    if (coroutineContext.job.isCancelled) return@runInEdt
                    // Add new items to table
                    if (response.servers.isNotEmpty()) {
                        tableModel.addItems(response.servers.map { it.server })
                    }
                    currentCursor = response.metadata?.nextCursor
                    hasMoreData = !currentCursor.isNullOrEmpty()
                    // These flags are cleared on the EDT together with the new cursor, so the
                    // scroll listener never sees the request as finished before the cursor has
                    // moved on.
                    isLoadingMore = false
                    progressBar.isVisible = false
                }
            } catch (e: Exception) {
                runInEdt {
                    if (coroutineContext.job.isCancelled) return@runInEdt
                    // A failed page leaves currentCursor and hasMoreData as they were, so the next
                    // downward scroll near the bottom asks for the same page again.
                    isLoadingMore = false
                    progressBar.isVisible = false
                }
            }
        }
    }

    private fun showLoadingState() {
        // revalidate and repaint make the switched card appear at once, even when no other layout
        // change is pending.
        cardLayout.show(centerPanel, "loading")
        centerPanel.revalidate()
        centerPanel.repaint()
    }

    private fun showTableState() {
        cardLayout.show(centerPanel, "table")
        centerPanel.revalidate()
        centerPanel.repaint()
    }

    /**
     * Wraps the message in centered HTML and turns newlines into <br> so that multi-line errors
     * wrap inside the label.
     */
    private fun showErrorState(message: String) {
        val htmlMessage = (
            "<html><div style='text-align: center; padding: 20px;'>" +
                message.replace("\n", "<br>") + "</div></html>"
            )
        errorLabel.text = htmlMessage
        errorLabel.foreground = JBColor.RED
        cardLayout.show(centerPanel, "error")
        centerPanel.revalidate()
        centerPanel.repaint()
    }

    /**
     * Builds a panel with a button that opens the MCP settings page and a hint to press Refresh
     * afterwards, then shows it as the "config" card.
     */
    private fun showConfigurationNeededState() {
        val configPanel = JPanel()
        configPanel.layout = BoxLayout(configPanel, BoxLayout.Y_AXIS)
        configPanel.border = JBUI.Borders.empty(50)

        val configButton = JButton("Configure MCP Registry URL")
        configButton.preferredSize = Dimension(200, 35)
        configButton.alignmentX = Component.CENTER_ALIGNMENT
        configButton.addActionListener {
            ShowSettingsUtil.getInstance().showSettingsDialog(project, McpConfigurable::class.java)
        }

        configPanel.add(Box.createVerticalGlue())
        configPanel.add(configButton)
        configPanel.add(Box.createVerticalStrut(10))

        val hintLabel =
            JBLabel("Once configured, click 'Refresh' button to browse available MCP servers.")
        hintLabel.foreground = JBColor.GRAY
        hintLabel.alignmentX = Component.CENTER_ALIGNMENT
        hintLabel.font = hintLabel.font.deriveFont(Font.PLAIN, 12f)
        configPanel.add(hintLabel)

        configPanel.add(Box.createVerticalGlue())

        // 添加到卡片布局中
        centerPanel.add(configPanel, "config")
        // The card is shown through cardLayout, the layout that createCenterPanel installed on
        // centerPanel.
        cardLayout.show(centerPanel, "config")
        centerPanel.revalidate()
        centerPanel.repaint()
    }

    /**
     * Install MCP server using background thread
     */
    private fun installMcpServer(item: McpRegistryServerDetail, selectedOption: InstallationOption? = null) {
        // The project is captured because the task reports through project notifications, and
        // these are skipped when it is null.
        val project = this.project
        // Runs as a cancellable IDE background task with an indeterminate indicator, off the EDT.
        // backgroundScope is not used, so disposing the dialog does not cancel it.
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Installing MCP Server", true) {
            override fun run(indicator: ProgressIndicator) {
                indicator.text = "Installing MCP Server '${item.name}'..."
                indicator.isIndeterminate = true

                try {
                    // Use selected option or fall back to default
                    val finalServerConfig = selectedOption?.config ?: registryService.createServerConfiguration(item)

                    // The configuration is read, changed and saved inside one lock, so two
                    // installs from this dialog cannot each read the old file and overwrite the
                    // other's entry.
                    synchronized(configLock) {
                        // Read current configuration file
                        val currentConfig = configService.getConfigurationContent()
                        // Missing, invalid or blank content starts over from {"servers": {}}
                        // instead of failing to parse.
                        val configJson: JsonObject = if (currentConfig.valid && currentConfig.content.isNotBlank()) {
                            gson.fromJson(currentConfig.content, JsonObject::class.java)
                        } else {
                            JsonObject().apply { add("servers", JsonObject()) }
                        }

                        // Get or create "servers" object
                        val servers = configJson.getAsJsonObject("servers")
                            ?: JsonObject().also { configJson.add("servers", it) }
                        // JsonObject.add replaces any entry that has the same key, so installing a
                        // name again overwrites its earlier configuration.
                        servers.add(item.name, finalServerConfig)

                        // 保存配置文件
                        configService.saveConfiguration(gson.toJson(configJson))
                    }

                    // 将服务器标记为已安装
                    val serverKey = createRegistryServerKey(item)
                    // Builds a new set and assigns it to the volatile field, so readers on the EDT
                    // always see a complete set. The key uses the registry URL configured at this
                    // moment.
                    installedServers = installedServers + serverKey

                    runInEdt {
                        // The model is refreshed whether or not a project exists, so the row turns
                        // into an Uninstall button either way.
                        if (project != null) {
                            CopilotNotificationUtils.showInfo(
                                project,
                                "MCP Server '${item.name}' has been installed successfully!",
                                "Installation Complete",
                            )
                        }
                        // Refresh table
                        tableModel.fireTableDataChanged()
                    }
                } catch (e: Exception) {
                    runInEdt {
                        if (project != null) {
                            CopilotNotificationUtils.showError(
                                project,
                                "Failed to install MCP Server '${item.name}': ${e.message}",
                                "Installation Failed",
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Uninstall MCP server using background thread
     */
    private fun uninstallMcpServer(item: McpRegistryServerDetail) {
        val project = this.project
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Uninstalling MCP Server", true) {
            override fun run(indicator: ProgressIndicator) {
                indicator.text = "Uninstalling MCP Server '${item.name}'..."
                indicator.isIndeterminate = true

                try {
                    // Read current configuration file
                    val currentConfig = configService.getConfigurationContent()
                    // Without valid, non-blank configuration content there is nothing to remove,
                    // so the task ends with no notification.
                    if (!currentConfig.valid || currentConfig.content.isBlank()) {
                        return
                    }

                    val configJson = gson.fromJson(currentConfig.content, JsonObject::class.java)
                    val servers = configJson.getAsJsonObject("servers")

                    // Remove server configuration if it exists
                    if (servers != null && servers.has(item.name)) {
                        // The entry is found by item.name, the same key that installMcpServer
                        // writes under. If no entry has that name, nothing is saved and no
                        // notification is shown.
                        servers.remove(item.name)

                        // Save configuration file
                        configService.saveConfiguration(gson.toJson(configJson))

                        // Remove server from installed list
                        val serverKey = createRegistryServerKey(item)
                        // Like install, this builds a new set without the key, so the row shows
                        // Install again after the refresh on the EDT.
                        installedServers = installedServers - serverKey

                        runInEdt {
                            if (project != null) {
                                CopilotNotificationUtils.showInfo(
                                    project,
                                    "MCP Server '${item.name}' has been uninstalled successfully!",
                                    "Uninstall Complete",
                                )
                            }
                            // Refresh table
                            tableModel.fireTableDataChanged()
                        }
                    }
                } catch (e: Exception) {
                    runInEdt {
                        if (project != null) {
                            CopilotNotificationUtils.showError(
                                project,
                                "Failed to uninstall MCP Server '${item.name}': ${e.message}",
                                "Uninstall Failed",
                            )
                        }
                    }
                }
            }
        })
    }

    /**
     * Load installed MCP servers using background thread
     */
    private fun loadInstalledServersInBackground() {
        // Returns at once while a scan is running. The running scan still refreshes the table when
        // it finishes.
        if (isLoadingInstalledServers) {
            return // Already loading
        }

        isLoadingInstalledServers = true
        backgroundScope.launch {
            try {
                // Get current registry URL for comparison
                val currentRegistryBaseUrl = registryService.getRegistryBaseUrl()

                // Each top-level entry of this content is treated as one server's configuration
                // object.
                val serversConfig = configService.getMcpServersConfigurationFromFile()
                val registryServers = mutableSetOf<String>()

                // Filter to get MCP servers installed from registry
                if (serversConfig.valid && serversConfig.content.isNotBlank()) {
                    val serversJson = gson.fromJson(serversConfig.content, JsonObject::class.java)

                    // Only entries with x-metadata.registry.api.baseUrl and
                    // x-metadata.registry.mcpServer.name count as installed from a registry. Other
                    // entries are skipped.
                    serversJson?.entrySet()?.forEach { serverEntry ->
                        val serverConfig = serverEntry.value.asJsonObject

                        // Check if this server has registry metadata
                        val xMetadata = serverConfig.getAsJsonObject("x-metadata")
                        if (xMetadata != null) {
                            val registryMetadata = xMetadata.getAsJsonObject("registry")
                            if (registryMetadata != null) {
                                val apiMetadata = registryMetadata.getAsJsonObject("api")
                                val mcpServerMetadata = registryMetadata.getAsJsonObject("mcpServer")

                                if (apiMetadata != null && mcpServerMetadata != null) {
                                    // An entry whose stored baseUrl differs from the current
                                    // registry URL is left out, so servers from another registry
                                    // are not marked installed here.
                                    val registryBaseUrl = apiMetadata.get("baseUrl")?.asString
                                    val serverName = mcpServerMetadata.get("name")?.asString

                                    // 只有当注册表URL匹配当前配置时才加入已安装集合
                                    if (serverName != null && registryBaseUrl == currentRegistryBaseUrl) {
                                        registryServers.add(createRegistryServerKey(registryBaseUrl, serverName))
                                    }
                                }
                            }
                        }
                    }
                }

                // Replaces the whole set, so an install or uninstall recorded since the scan began
                // can be overwritten by what the file held when it was read.
                installedServers = registryServers

                // Refresh table UI
                runInEdt {
                    tableModel.fireTableDataChanged()
                }
            } catch (e: Exception) {
            } finally {
                // Any exception leaves installedServers as it was, and clearing the flag here lets
                // later searches scan again.
                isLoadingInstalledServers = false
            }
        }
    }

    /**
     * Check if the registry server is installed using registry base URL + server name
     */
    private fun isServerInstalled(item: McpRegistryServerDetail): Boolean {
        // Called on every paint of an Actions cell, so each call looks up the current registry URL
        // again.
        val serverKey = createRegistryServerKey(item)
        return installedServers.contains(serverKey)
    }

    override fun dispose() {
        // Cancel all background coroutines
        backgroundScope.cancel()
        // Cancelling backgroundScope first stops pending searches and scans. Their EDT callbacks
        // also check for cancellation before they touch the dialog.
        super.dispose()
    }

    override fun createActions(): Array<Action> {
        // Only the OK button is shown, because this dialog makes no changes that would need
        // Cancel.
        return arrayOf(okAction)
    }

    /**
     * Show enhanced details dialog with installation options
     */
    private fun showEnhancedDetailsDialog(item: McpRegistryServerDetail) {
        try {
            // Opens a separate details dialog for the item. Any exception while building or
            // showing it is reported as an error notification instead of being thrown.
            val detailsDialog = McpServerDetailsDialog(
                project,
                item,
                onInstall = if (!isServerInstalled(item)) { selectedOption ->
                    installMcpServer(item, selectedOption)
                } else {
                    // For a server that is already installed, no install callback is passed to the
                    // details dialog.
                    null
                },
            )
            detailsDialog.show()
        } catch (e: Exception) {
            if (project != null) {
                CopilotNotificationUtils.showError(
                    project,
                    "Failed to show server details for '${item.name}': ${e.message}",
                    "Details Display Failed",
                )
            }
        }
    }

    inner class McpRegistryTableModel : AbstractTableModel() {
        private val columnNames = arrayOf("Name", "Description", "Actions")
        /**
         * Each change assigns a new list, so a reader always sees a complete list instead of one
         * that is being changed.
         */
        private var items = listOf<McpRegistryServerDetail>()

        fun updateItems(newItems: List<McpRegistryServerDetail>) {
            items = newItems
            fireTableDataChanged()
        }

        fun addItems(newItems: List<McpRegistryServerDetail>) {
            // Appends by copying the old list and adding the new page, then fires a full data
            // change so every row is redrawn.
            val updatedList = items.toMutableList()
            updatedList.addAll(newItems)
            items = updatedList
            fireTableDataChanged()
        }

        fun clearItems() {
            items = emptyList()
            fireTableDataChanged()
        }

        override fun getRowCount() = items.size
        override fun getColumnCount() = columnNames.size
        override fun getColumnName(column: Int) = columnNames[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            val item = items[rowIndex]
            return when (columnIndex) {
                0 -> item.name // Name column - just the server name
                1 -> item.description // Description column
                // Column 2 returns the whole item, because the Actions renderer and editor cast
                // the value to McpRegistryServerDetail to decide which buttons to show.
                2 -> item // Actions column - render the entire item for button display
                else -> ""
            }
        }

        /**
         * Only the Actions column is editable, and being editable is what routes mouse clicks to
         * the editor's live buttons.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int) = columnIndex == 2
    }

    inner class ActionButtonRenderer : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            // Builds a new panel on every paint. Its buttons have no listeners and only show what
            // the editor puts in the cell when it is clicked.
            val item = value as McpRegistryServerDetail
            val panel = JPanel(FlowLayout(FlowLayout.CENTER, 2, 2))

            // Details button - always available
            val detailsButton = JButton("Details")
            detailsButton.preferredSize = Dimension(80, 25)
            panel.add(detailsButton)

            // Installed servers get Details and Uninstall. The rest get Details and an Install
            // option button.
            if (isServerInstalled(item)) {
                // Uninstall button for installed servers
                val uninstallButton = JButton("Uninstall")
                uninstallButton.preferredSize = Dimension(90, 25)
                panel.add(uninstallButton)
            } else {
                // Package dropdown button for servers not yet installed
                val hasMultipleOptions = registryService.hasMultipleInstallationOptions(item)

                val mainAction = object : AbstractAction("Install") {
                    override fun actionPerformed(e: ActionEvent) {
                        // Will be handled by editor
                    }
                }

                val actions = if (hasMultipleOptions) {
                    // When there is more than one installation option, a placeholder action makes
                    // the option button paint its dropdown arrow. The real options are built by
                    // the editor.
                    arrayOf<Action>(object : AbstractAction("Loading...") {
                        override fun actionPerformed(e: ActionEvent) {}
                    })
                } else {
                    arrayOf()
                }

                val optionButton = if (hasMultipleOptions) {
                    JBOptionButton(mainAction, actions)
                } else {
                    JBOptionButton(mainAction, arrayOf())
                }

                optionButton.preferredSize = Dimension(90, 25)
                panel.add(optionButton)
            }

            return panel
        }
    }

    inner class ActionButtonEditor : AbstractCellEditor(), TableCellEditor {
        private val panel = JPanel(FlowLayout(FlowLayout.CENTER, 2, 2))
        /**
         * Holds the row item being edited. Listeners read it when clicked, and getCellEditorValue
         * returns it.
         */
        private var currentItem: McpRegistryServerDetail? = null

        override fun getTableCellEditorComponent(
            table: JTable?,
            value: Any?,
            isSelected: Boolean,
            row: Int,
            column: Int,
        ): Component {
            // The panel is reused, so it is cleared before each row's buttons are added.
            currentItem = value as McpRegistryServerDetail
            panel.removeAll()

            // Details button - always available
            val detailsButton = JButton("Details")
            detailsButton.preferredSize = Dimension(80, 25)
            detailsButton.addActionListener {
                showEnhancedDetailsDialog(currentItem!!)
                // Each button ends editing after it acts, so the cell goes back to the renderer
                // and shows the new state after the next data change.
                stopCellEditing()
            }
            panel.add(detailsButton)

            if (isServerInstalled(currentItem!!)) {
                // Uninstall button for installed servers
                val uninstallButton = JButton("Uninstall")
                uninstallButton.preferredSize = Dimension(90, 25)
                uninstallButton.addActionListener {
                    uninstallMcpServer(currentItem!!)
                    stopCellEditing()
                }
                panel.add(uninstallButton)
            } else {
                // Package dropdown button for servers not yet installed
                val installationOptions = registryService.getAllInstallationOptions(currentItem!!)

                val mainAction = object : AbstractAction("Install") {
                    override fun actionPerformed(e: ActionEvent) {
                        // Picks the option marked default, else the first one. For example,
                        // options [A, B(default)] install B. With no options, installMcpServer
                        // builds the configuration through createServerConfiguration.
                        val optionToInstall = installationOptions.find { it.isDefault } ?: installationOptions.firstOrNull()
                        if (optionToInstall != null) {
                            installMcpServer(currentItem!!, optionToInstall)
                        } else {
                            installMcpServer(currentItem!!)
                        }
                        stopCellEditing()
                    }
                }

                // The dropdown lists every option only when there are two or more. With one
                // option, the plain Install action covers it.
                val actions = if (installationOptions.size > 1) {
                    installationOptions.map { option ->
                        object : AbstractAction(option.displayName) {
                            override fun actionPerformed(e: ActionEvent) {
                                installMcpServer(currentItem!!, option)
                                stopCellEditing()
                            }
                        }
                    }.toTypedArray()
                } else {
                    arrayOf()
                }

                // The options list is built again each time the cell starts editing, so it follows
                // the registry service's current answer for the item.
                val optionButton = JBOptionButton(mainAction, actions)
                optionButton.preferredSize = Dimension(90, 25)
                panel.add(optionButton)
            }

            return panel
        }

        /**
         * The model does not override setValueAt, and AbstractTableModel's version does nothing,
         * so this value never changes the rows.
         */
        override fun getCellEditorValue() = currentItem
    }
}
