package com.github.cyvotia.mcp.tools.toolWindow

import com.github.cyvotia.mcp.service.McpFileService
import com.intellij.openapi.Disposable
import com.intellij.openapi.diagnostic.Logger
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.FlowLayout
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.Box
import javax.swing.JButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextPane
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument

/**
 * Main view for displaying MCP server logs.
 * Shows each entry with timestamp, level and server name in a styled text pane; "info" entries are green, any other level is red.
 * Has feature to filter based on server name, clear, and search text.
 * If the log list gets bigger than 5000 entries, the oldest ones are deleted.
 */
class CopilotMCPLogView(): Disposable {
    private val log = Logger.getInstance(CopilotMCPLogView::class.java)
    private val messagesArea = JTextPane()
    private val document = messagesArea.styledDocument
    /**
     * The first access is from setupUI during init, so the panel always exists before the
     * constructor returns.
     */
    val panel by lazy { createPanel() }

    private var clearCallback: (() -> Unit)? = null

    // Resource management
    private val isDisposed = AtomicBoolean(false)

    // Filtering and search
    private val searchField = JBTextField(15)
    /**
     * Index 0 is always the "All Servers" entry added in setupFilters. Server names follow in the
     * order they were first seen.
     */
    private val serverComboBox = JComboBox<String>()
    private var currentSearchText = ""
    private var currentServer: String? = null

    // Edit configuration callback
    private var editConfigCallback: (() -> Unit)? = null

    // Store all log entries for filtering (thread-safe)
    private val allLogEntries = CopyOnWriteArrayList<LogEntry>()
    private val serverSet = mutableSetOf<String>()

    companion object {
        // Upper bound on stored entries. Trimming happens in limitLogEntries.
        private const val MAX_LOG_ENTRIES = 5000
    }

    /**
     * Runs before the styles property below is initialised, because Kotlin initialises members in
     * declaration order. Nothing called from here may append log text.
     */
    init {
        setupUI()
        setupFilters()
        setupEditConfigCallback()
    }

    // Create styles once
    private val styles = createTextStyles()

    /**
     * Built once and shared by every append. Timestamp and server share the same green, and only
     * the level colour depends on the entry.
     */
    private fun createTextStyles(): Map<String, SimpleAttributeSet> {
        // Create shared base style
        val baseStyle = SimpleAttributeSet().apply {
            StyleConstants.setFontSize(this, UIUtil.getFontSize(UIUtil.FontSize.NORMAL).toInt() + 1)
            StyleConstants.setLineSpacing(this, 0.3f)
            StyleConstants.setFontFamily(this, "Monospaced")
        }

        // Create individual styles that inherit from base
        val timestampStyle = SimpleAttributeSet(baseStyle).apply {
            StyleConstants.setForeground(this, Color(0, 100, 0))
            StyleConstants.setBold(this, true)
        }

        val infoStyle = SimpleAttributeSet(baseStyle).apply {
            StyleConstants.setForeground(this, Color(0, 150, 0))
        }

        val warningStyle = SimpleAttributeSet(baseStyle).apply {
            StyleConstants.setForeground(this, Color(200, 0, 0))
            StyleConstants.setBold(this, true)
        }

        val serverStyle = SimpleAttributeSet(baseStyle).apply {
            StyleConstants.setForeground(this, Color(0, 100, 0))
        }

        val messageStyle = SimpleAttributeSet(baseStyle).apply {
            StyleConstants.setForeground(this, JBColor.BLACK)
        }

        return mapOf(
            "timestamp" to timestampStyle,
            "info" to infoStyle,
            "warning" to warningStyle,
            "server" to serverStyle,
            "message" to messageStyle
        )
    }

    /**
     * Sets up the edit configuration callback.
     * Uses the existing McpFileService to open the configuration file for editing.
     */
    private fun setupEditConfigCallback() {
        // Failures are logged, not rethrown, so an error opening the file never escapes the button
        // handler.
        editConfigCallback = {
            try {
                McpFileService.getInstance().openFile()
            } catch (e: Exception) {
                log.warn("Failed to open MCP configuration file", e)
            }
        }
    }

    private fun createPanel(): JPanel {
        return JPanel(BorderLayout())
    }

    private fun setupUI() {
        // Configure message area
        messagesArea.apply {
            isEditable = false
            val defaultFont = UIUtil.getFont(UIUtil.FontSize.NORMAL, font)
            font = defaultFont.deriveFont(defaultFont.size + 1f)
            margin = JBUI.insets(5)
        }

        // Create scroll pane
        val scrollPane = JBScrollPane(messagesArea).apply {
            verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        }

        // Add components to panel
        panel.add(createToolbar(), BorderLayout.NORTH)
        panel.add(scrollPane, BorderLayout.CENTER)
    }

    private fun setupFilters() {
        // Server filter setup
        serverComboBox.apply {
            addItem("All Servers")
            addActionListener {
                // Index 0 stands for no server filter. Any other index filters on that exact name.
                currentServer = if (selectedIndex == 0) null else selectedItem as String
                refreshDisplay()
            }
        }

        // Search field setup
        searchField.apply {
            emptyText.text = "Search logs..."
            // Inside apply, document and text resolve to the search field, not to the log's styled
            // document.
            document.addDocumentListener(object : DocumentListener {
                override fun changedUpdate(e: DocumentEvent) = updateSearch()
                override fun insertUpdate(e: DocumentEvent) = updateSearch()
                override fun removeUpdate(e: DocumentEvent) = updateSearch()

                private fun updateSearch() {
                    currentSearchText = text
                    refreshDisplay()
                }
            })
        }
    }

    private fun createToolbar(): JPanel {
        val toolbar = JPanel(FlowLayout(FlowLayout.LEFT))

        // Clear button
        val clearButton = JButton("Clear Logs").apply {
            addActionListener {
                clearCallback?.invoke()
            }
        }

        // Edit Config button
        val editConfigButton = JButton("Edit Config").apply {
            addActionListener {
                editConfigCallback?.invoke()
            }
        }

        toolbar.apply {
            add(clearButton)
            add(Box.createHorizontalStrut(10))
            add(JLabel("Filter:"))
            add(searchField)
            add(Box.createHorizontalStrut(10))
            add(JLabel("Server:"))
            add(serverComboBox)
            add(Box.createHorizontalStrut(10))
            add(editConfigButton)
        }

        return toolbar
    }

    fun setClearCallback(callback: () -> Unit) {
        clearCallback = callback
    }

    /**
     * Adds a formatted message to the log view with filtering and auto-scroll.
     */
    fun addFormattedMessage(timestamp: String, level: String, server: String, message: String) {
        // Check if already disposed
        if (isDisposed.get()) return

        // May be called off the EDT. The entry is stored and filtered here, and all Swing changes
        // are posted with invokeLater.
        try {
            val logEntry = LogEntry(timestamp, level, server, message)

            // Store the log entry for filtering
            allLogEntries.add(logEntry)

            // Update server list if new server
            if (serverSet.add(server)) {
                // serverSet.add is true only the first time a name is seen, so each server enters
                // the combo box once.
                SwingUtilities.invokeLater {
                    serverComboBox.addItem(server)
                }
            }

            // Only add to visible display if it matches current filters
            if (logEntry.matchesFilter(currentSearchText, currentServer)) {
                // Entries that fail the current filter are still stored, so a later refreshDisplay
                // can show them.
                SwingUtilities.invokeLater {
                    appendMessageToDocument(logEntry)
                    autoScrollToBottom()

                    // Limit total entries
                    limitLogEntries()
                }
            }
        } catch (e: Exception) {
            log.warn("Error adding formatted message", e)
        }
    }

    /**
     * Appends a log entry to the document with appropriate styling.
     */
    private fun appendMessageToDocument(entry: LogEntry) {
        try {
            // Timestamp
            document.insertString(
                document.length,
                "[${entry.timestamp}]".padEnd(25),
                styles["timestamp"]
            )

            // Level
            val levelStyle = if (entry.level.equals("info", ignoreCase = true)) {
                styles["info"]
            } else {
                styles["warning"]
            }
            // "[info]" is 6 characters padded to 10. The server column has no padding, so messages
            // start at varying offsets.
            document.insertString(
                document.length,
                "[${entry.level}]".padEnd(10),
                levelStyle
            )

            // Server name
            document.insertString(
                document.length,
                "[${entry.server}]",
                styles["server"]
            )

            // Message
            document.insertString(
                document.length,
                "${entry.message}\n",
                styles["message"]
            )

        } catch (e: Exception) {
            log.warn("Error appending message to document", e)
        }
    }

    /**
     * Auto-scrolls to the bottom of the log view.
     */
    private fun autoScrollToBottom() {
        if (messagesArea.isDisplayable) {
            // Moving the caret to the end makes the scroll pane follow the newest line. This is
            // skipped until the pane can be shown.
            messagesArea.caretPosition = document.length
        }
    }

    /**
     * Limits the number of stored log entries, dropping the oldest ones.
     */
    private fun limitLogEntries() {
        // With 5003 entries, the 3 oldest are removed from the front. The document is then
        // rebuilt, because those lines may still be on screen.
        if (allLogEntries.size > MAX_LOG_ENTRIES) {
            val entriesToRemove = allLogEntries.size - MAX_LOG_ENTRIES
            repeat(entriesToRemove) {
                allLogEntries.removeAt(0)
            }

            // Refresh display to reflect removed entries
            refreshDisplay()
        }
    }

    /**
     * Refreshes the entire log display based on current filters.
     */
    private fun refreshDisplay() {
        // Check if already disposed
        if (isDisposed.get()) return

        // Rebuilds the whole document from allLogEntries. This costs one append per matching entry
        // on every filter keystroke or combo change.
        SwingUtilities.invokeLater {
            try {
                // Clear the document
                document.remove(0, document.length)

                // Re-add filtered entries
                allLogEntries.filter { it.matchesFilter(currentSearchText, currentServer) }
                    .forEach { entry ->
                        appendMessageToDocument(entry)
                    }

                autoScrollToBottom()
            } catch (e: Exception) {
                log.warn("Error refreshing display", e)
            }
        }
    }

    /**
     * Clear all log entries.
     */
    fun clearMessages() {
        // The server set and combo box keep their names, so filters for earlier servers remain
        // selectable after clearing.
        SwingUtilities.invokeLater {
            try {
                document.remove(0, document.length)
                allLogEntries.clear()
            } catch (e: Exception) {
                log.warn("Failed to clear log view", e)
            }
        }
    }

    /**
     * Select a specific server in the filter combo box.
     */
    fun selectServer(serverName: String) {
        SwingUtilities.invokeLater {
            try {
                // Exact, case-sensitive match. An unknown name leaves the selection unchanged. A
                // change fires the combo listener, which refreshes the display.
                for (i in 0 until serverComboBox.itemCount) {
                    if (serverComboBox.getItemAt(i) == serverName) {
                        serverComboBox.selectedIndex = i
                        break
                    }
                }
            } catch (e: Exception) {
                log.warn("Failed to select server: $serverName", e)
            }
        }
    }

    /**
     * compareAndSet lets only the first call run the cleanup. Later calls and later
     * addFormattedMessage calls return at once.
     */
    override fun dispose() {
        // Use CAS to ensure disposal only happens once
        if (isDisposed.compareAndSet(false, true)) {
            // Clear callbacks to break references
            clearCallback = null
            // With both callbacks null, the Clear and Edit Config buttons do nothing after
            // disposal.
            editConfigCallback = null

            // Clear collections
            allLogEntries.clear()
            serverSet.clear()

            // Do UI work on the EDT
            SwingUtilities.invokeLater {
                try {
                    // Remove components from UI hierarchy
                    panel.removeAll()

                    // Clear the document
                    document.remove(0, document.length)
                } catch (e: Exception) {
                    log.warn("Error during UI resource cleanup", e)
                }
            }
        }
    }
}
