/*
 * Builds a searchable, keyboard-navigable panel of checkboxes for built-in tools and MCP server
 * tools, and passes every checkbox toggle to the constructor callbacks. refreshContent is the
 * single rebuild path: it clears the checkbox maps, reads the tool lists again and recreates every
 * row, so the maps hold checkboxes only for rows currently shown. The init block calls it
 * directly, while search edits and expand/collapse clicks reach it through
 * refreshContentPreservingFocus, which defers the rebuild and then restores search focus and
 * caret. Server and tool checkboxes are kept in step both ways: a server toggle sets its visible
 * tool boxes, and a tool toggle recomputes its server box. Arrow keys, Tab order and Enter/Space
 * all work over the same list, which allFocusableComponents builds.
 */
package com.github.cyvotia.chat.conversation.agent.tool.dialog

import com.github.cyvotia.chat.conversation.agent.rpc.command.ChatMode
import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolService
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolStoreService
import com.github.cyvotia.mcp.McpServerWithTools
import com.github.cyvotia.mcp.McpTool
import com.github.cyvotia.mcp.dialog.McpSamplingModelSelectorDialog
import com.github.cyvotia.mcp.service.McpSamplingConfigurationService
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.mcp.tools.toolWindow.CopilotMCPLogView
import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.SearchTextField
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Container
import java.awt.Cursor
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.KeyboardFocusManager
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.LayoutFocusTraversalPolicy
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.event.DocumentEvent

/**
 * Popup component listing built-in and MCP tools with collapsible server rows and a search field.
 * Uses Style.kt colors for error states.
 */
class ToolsPopupComponent(
    private val mcpToolsService: MCPToolsService,
    private val currentChatMode: ChatMode? = null,
    private val onToolStatusChange: (serverName: String, toolName: String, enabled: Boolean, type: String) -> Unit,
    private val onServerStatusChange: (serverName: String, enabled: Boolean) -> Unit,
    private val onAddMoreToolsClick: () -> Unit,
) : JPanel(BorderLayout()) {
    /**
     * Every size goes through JBUI.scale, so it grows with the IDE scale factor; at scale 1 the
     * values are the literal pixel counts.
     */
    companion object {
        private const val MCP_DOCS_URL =
            "https://docs.github.com/en/copilot/customizing-copilot/extending-copilot-chat-with-mcp?tool=jetbrains"
        /**
         * Used as the first half of each built-in tool's toolCheckboxes key and as the server name
         * passed to onToolStatusChange for each built-in tool, so built-in rows share one key
         * space with MCP servers.
         */
        private const val BUILT_IN_TOOLS_CATEGORY = "built-in-tools"

        // Modern design constants using JBUI.scale()
        private val TOOL_ITEM_HEIGHT = JBUI.scale(28)
        /**
         * Row heights serve as both preferred and maximum height, so the vertical BoxLayout in
         * contentPanel never makes a row taller than this.
         */
        private val SERVER_ITEM_HEIGHT = JBUI.scale(28)
        private val INDENTATION = JBUI.scale(36)
        private val POPUP_WIDTH = JBUI.scale(400)
        private val POPUP_MAX_HEIGHT = JBUI.scale(500)
        private val SEARCH_FIELD_HEIGHT = JBUI.scale(32)
        /**
         * Subtracted from POPUP_WIDTH for the search field and scroll area widths: at scale 1 that
         * is 400 - 32 = 368 pixels.
         */
        private val CONTENT_PADDING = JBUI.scale(32)
    }

    private val conversationToolService = ConversationToolService.getInstance()
    /**
     * Keyed by (server name, tool name), with BUILT_IN_TOOLS_CATEGORY as the server half for
     * built-in tools. It is cleared on every refresh and refilled only for rows actually built, so
     * a collapsed or filtered-out tool has no entry and lookups for it return null.
     */
    private val toolCheckboxes = mutableMapOf<Pair<String, String>, JBCheckBox>()
    /**
     * Maps a server name to its header checkbox. Like toolCheckboxes, it is cleared and refilled
     * on each refresh, and its insertion order sets the focus order that follows the search
     * editor.
     */
    private val serverCheckboxes = mutableMapOf<String, JBCheckBox>()
    /**
     * Held apart from serverCheckboxes, so it is not in the list that allFocusableComponents
     * returns.
     */
    private var builtInServerCheckbox: JBCheckBox? = null // Store the "built-in-tools" server checkbox
    /**
     * Filled only for MCP tool rows, and cleared together with the checkbox maps on each refresh.
     */
    private val allToolPanels = mutableMapOf<Pair<String, String>, JPanel>()
    /**
     * Unlike the checkbox maps, this map survives refreshes, so a server stays collapsed while the
     * filter changes. A server with no entry counts as expanded.
     */
    private val serverExpandedState = mutableMapOf<String, Boolean>()
    private var builtInToolsExpanded = true // Keep built-in tools expanded by default
    /**
     * Public so callers can reach the field; its textEditor is always the first entry of the focus
     * list.
     */
    val searchField = SearchTextField()
    private val contentPanel = JPanel()
    /**
     * Lowercased, trimmed copy of the search text; an empty value means no filtering. All matching
     * is a case-insensitive substring test against this value.
     */
    private var currentFilter = ""

    /**
     * Attached to every server checkbox, built-in header checkbox and tool checkbox, but not to
     * the search editor, which has its own listener. Arrow keys step through
     * allFocusableComponents, and Enter or Space toggles the focused box.
     */
    private val navigationKeyAdapter = object : KeyAdapter() {
        override fun keyPressed(e: KeyEvent) {
            when (e.keyCode) {
                KeyEvent.VK_UP -> navigateUp(e)
                KeyEvent.VK_DOWN -> navigateDown(e)
                KeyEvent.VK_ENTER, KeyEvent.VK_SPACE -> handleSelection(e)
                else -> {}
            }
        }

        // When the focus owner is not in the list, indexOf returns -1 and focus does not move. At
        // index 0 (the search editor) focus also stays put. The key is consumed in both cases.
        private fun navigateUp(e: KeyEvent) {
            val components = allFocusableComponents()
            val currentIndex = components.indexOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)
            if (currentIndex > 0) {
                components[currentIndex - 1].requestFocusInWindow()
            }
            e.consume()
        }

        // When focus is outside the list, index -1 passes the bound check and focus goes to entry
        // 0, the search editor. At the last entry nothing moves.
        private fun navigateDown(e: KeyEvent) {
            val components = allFocusableComponents()
            val currentIndex = components.indexOf(KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner)
            if (currentIndex < components.size - 1) {
                components[currentIndex + 1].requestFocusInWindow()
            }
            e.consume()
        }

        // doClick fires the checkbox's action listeners just as a mouse click does, so the status
        // callbacks run. The key is consumed only when a checkbox owns focus.
        private fun handleSelection(e: KeyEvent) {
            val component = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
            if (component is JBCheckBox) {
                component.doClick()
                e.consume()
            }
        }
    }

    /**
     * The call order matters. refreshContent calls updateSearchFieldVisibility, which reads child
     * 0 of this panel and then child 0 of the header, so initComponents must add them first.
     */
    init {
        background = UIUtil.getPanelBackground()
        border = JBUI.Borders.empty(0, 0)
        // The preferred size is 400 by 500 pixels at scale 1.
        preferredSize = Dimension(POPUP_WIDTH, POPUP_MAX_HEIGHT)

        initComponents()
        setupSearch()
        setupFocusCycling()
        refreshContent()
    }

    private fun initComponents() {
        add(createHeaderPanel(), BorderLayout.NORTH)
        add(createScrollableContentArea(), BorderLayout.CENTER)
    }

    private fun createHeaderPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()

            // The search panel is the header's only child, at index 0, and
            // updateSearchFieldVisibility relies on that index.
            add(createSearchPanel(), BorderLayout.SOUTH)
        }
    }

    private fun createSearchPanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()

            searchField.apply {
                // Placeholder text, shown only while the field is empty.
                this.textEditor.emptyText.text = "Search"
                preferredSize = Dimension(POPUP_WIDTH - CONTENT_PADDING, SEARCH_FIELD_HEIGHT)
                border = JBUI.Borders.empty()
            }

            add(searchField, BorderLayout.CENTER)
        }
    }

    private fun createScrollableContentArea(): JBScrollPane {
        contentPanel.apply {
            // A vertical BoxLayout stacks rows top to bottom and honours each row's maximum size,
            // which is how the fixed row heights take effect.
            layout = BoxLayout(contentPanel, BoxLayout.Y_AXIS)
            background = UIUtil.getPanelBackground()
            border = JBUI.Borders.emptyTop(4)
        }

        return JBScrollPane(contentPanel).apply {
            border = JBUI.Borders.empty()
            // No horizontal scroll bar is shown, so content wider than the viewport is clipped
            // rather than scrolled.
            horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            verticalScrollBar.unitIncrement = 16
            background = UIUtil.getPanelBackground()

            // At scale 1 this is 368 by 380 pixels (400 - 32 and 500 - 120).
            preferredSize = Dimension(POPUP_WIDTH - CONTENT_PADDING, POPUP_MAX_HEIGHT - 120)
        }
    }

    private fun setupSearch() {
        searchField.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
                // Every change to the text rebuilds the list. For example, the text " Fetch "
                // becomes the filter "fetch".
                currentFilter = searchField.text.lowercase().trim()
                refreshContentPreservingFocus()
            }
        })

        searchField.textEditor.addKeyListener(object : KeyAdapter() {
            override fun keyPressed(e: KeyEvent) {
                when (e.keyCode) {
                    KeyEvent.VK_DOWN -> {
                        // Jumps to the entry after the search editor. That is the first server
                        // checkbox when any server row was built, and otherwise the first built-in
                        // tool checkbox.
                        navigateToFirstTool(e)
                    }

                    KeyEvent.VK_UP -> {
                        // Consumed without moving focus, since the search editor is already the
                        // first entry of the list.
                        e.consume()
                    }
                }
            }
        })
    }

    /**
     * Focus and caret are recorded before the action because the rebuild removes the focused rows.
     * Afterwards both are restored only if the search editor had focus, so a rebuild started from
     * a checkbox does not pull focus into the field.
     */
    private fun preserveSearchFieldFocus(action: () -> Unit) {
        val wasFocused = searchField.textEditor.hasFocus()
        val caretPosition = searchField.textEditor.caretPosition

        action()
        if (wasFocused) {
            searchField.textEditor.requestFocusInWindow()
            searchField.textEditor.caretPosition = caretPosition
        }
    }

    private fun navigateToFirstTool(e: KeyEvent) {
        val components = allFocusableComponents()
        // A size above 1 means at least one checkbox exists; otherwise the key is left unconsumed.
        if (components.size > 1) {
            components[1].requestFocusInWindow()
            e.consume()
        }
    }

    /**
     * Removes everything and recreates it from the current service values, so any change to the
     * lists or to the filter shows only once it passes through here.
     */
    private fun refreshContent() {
        contentPanel.removeAll()
        clearComponentMaps()
        val mcpServers = mcpToolsService.mcpTools.value
        // A chat mode with isBuiltIn true takes its tools from the store service. A null mode, or
        // any other mode, uses the conversation tool service's list.
        val builtInTools =
            if (currentChatMode?.isBuiltIn == true) ConversationToolStoreService.getInstance().getBuiltInTools() else conversationToolService.builtInTools
        // A listed server with no tools does not count. With only such servers and no built-in
        // tools, the empty state is shown and the search field is hidden.
        val hasAnyToolsInSystem = mcpServers.any { it.tools.isNotEmpty() } || builtInTools.isNotEmpty()

        // Update search field visibility based on whether any tools exist
        updateSearchFieldVisibility(hasAnyToolsInSystem)

        // Exactly one of the two branches fills contentPanel on each rebuild.
        if (!hasAnyToolsInSystem) {
            showEmptyState()
        } else {
            showToolList(mcpServers, builtInTools)
        }
        // revalidate lays out the rebuilt rows again and repaint clears what the removed rows had
        // drawn.
        contentPanel.revalidate()
        contentPanel.repaint()
    }

    private fun clearComponentMaps() {
        toolCheckboxes.clear()
        serverCheckboxes.clear()
        allToolPanels.clear()
    }

    private fun updateSearchFieldVisibility(hasAnyToolsInSystem: Boolean) {
        // Relies on the child order set by initComponents and createHeaderPanel: this panel's
        // child 0 is the header, and the header's child 0 is the search panel. Adding components
        // ahead of either would break these casts.
        val headerPanel = getComponent(0) as JPanel
        val searchPanel = headerPanel.getComponent(0) as JPanel
        searchPanel.isVisible = hasAnyToolsInSystem
    }

    private fun showEmptyState() {
        val emptyStatePanel = createEmptyStatePanel()
        contentPanel.apply {
            // The glue above and below centres the message vertically in the scroll area.
            add(Box.createVerticalGlue())
            add(emptyStatePanel)
            add(Box.createVerticalGlue())
        }
    }

    private fun createEmptyStatePanel(): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            border = JBUI.Borders.empty(40, 40)
            // An unbounded maximum size lets BoxLayout give this panel all the space the glue does
            // not take.
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
            add(JPanel().apply {
                layout = BoxLayout(this, BoxLayout.Y_AXIS)
                background = UIUtil.getPanelBackground()
                add(Box.createVerticalGlue())
                add(createEmptyStateTitleLabel())
                add(Box.createVerticalStrut(8))
                add(createEmptyStateDescriptionLabel())
                add(Box.createVerticalStrut(4))
                add(createEmptyStateLinkLabel())
                add(Box.createVerticalGlue())
            }, BorderLayout.CENTER)
        }
    }

    private fun createEmptyStateTitleLabel(): JBLabel {
        return JBLabel("Add MCP Tools", AllIcons.General.Add, SwingConstants.LEFT).apply {
            // Two points larger than the label's default font.
            font = font.deriveFont(font.size + 2f)
            foreground = JBUI.CurrentTheme.Link.Foreground.ENABLED
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            iconTextGap = 4

            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    // Only forwards the click to the constructor callback; the panel itself does
                    // not change.
                    onAddMoreToolsClick.invoke()
                }
            })
        }
    }

    private fun createEmptyStateDescriptionLabel(): JBLabel {
        return JBLabel("Enhance your tools with MCP integration.").apply {
            alignmentX = Component.CENTER_ALIGNMENT
            foreground = UIUtil.getInactiveTextColor()
            horizontalAlignment = SwingConstants.CENTER
        }
    }

    private fun createEmptyStateLinkLabel(): JBLabel {
        // The anchor only sets the styling. The whole label opens the docs page through its mouse
        // listener, not through the href.
        return JBLabel("<html><div style='text-align: center;'><a href='#'>Get more info</a> on how MCP extends tool capabilities.</div></html>").apply {
            alignmentX = Component.CENTER_ALIGNMENT
            horizontalAlignment = SwingConstants.CENTER
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    BrowserUtil.browse(MCP_DOCS_URL)
                }
            })
        }
    }

    /**
     * The built-in header always comes first and is shown even when no built-in tool matches. Next
     * comes each matching server with its matching tools, when expanded, and each server row block
     * ends with a 2-pixel gap. hasAnyVisibleContent records whether any built-in tool row or
     * server row was added.
     */
    private fun showToolList(mcpServers: List<McpServerWithTools>, builtInTools: List<LanguageModelTool>) {
        var firstFocusableComponent: JBCheckBox? = null
        var hasAnyVisibleContent = false

        // Add built-in tools first (always at top) - show header even if no matching tools
        val builtInPanel = createBuiltInToolsPanel(builtInTools)
        contentPanel.add(builtInPanel)

        // Add built-in tools (only matching ones if filter is applied)
        if (builtInToolsExpanded) {
            // Built-in tools are matched on name only, while MCP tools also match on description
            // and server name.
            builtInTools.forEach { tool ->
                if (currentFilter.isEmpty() || tool.name.lowercase().contains(currentFilter)) {
                    val toolPanel = createBuiltInToolPanel(tool)
                    contentPanel.add(toolPanel)
                    hasAnyVisibleContent = true
                }
            }
        }

        // Add MCP servers
        mcpServers.forEach { server ->
            if (serverMatchesFilter(server)) {
                val serverPanel = createModernServerPanel(server)
                contentPanel.add(serverPanel)
                hasAnyVisibleContent = true
                if (firstFocusableComponent == null) {
                    firstFocusableComponent = serverCheckboxes[server.name]
                }

                // Defaults to expanded; createModernServerPanel has just stored true for any
                // server seen for the first time.
                val isExpanded = serverExpandedState[server.name] ?: true
                if (isExpanded) {
                    server.tools.forEach { tool ->
                        if (toolMatchesFilter(server, tool)) {
                            val toolPanel = createModernToolPanel(
                                server.name,
                                tool.name,
                                tool.description,
                                tool.isEnabled
                            )
                            contentPanel.add(toolPanel)
                            // Recorded only for MCP tools; built-in tool rows are not entered in
                            // this map.
                            allToolPanels[server.name to tool.name] = toolPanel
                        }
                    }
                }
                contentPanel.add(Box.createVerticalStrut(JBUI.scale(2)))
            }
        }

        // Show "No results" message if filter is applied but nothing matches
        if (!hasAnyVisibleContent && currentFilter.isNotEmpty()) {
            // Shown only when a filter is set, because with no filter any listed tools make at
            // least the built-in header or a server row appear.
            showNoSearchResults()
        }
    }

    /**
     * A server stays in the list if its own name, or any of its tools' names or descriptions,
     * contains the filter. A match on a single tool is enough to keep its server header visible.
     */
    private fun serverMatchesFilter(server: McpServerWithTools): Boolean {
        if (currentFilter.isEmpty()) return true

        return server.name.lowercase().contains(currentFilter) ||
                server.tools.any { tool ->
                    tool.name.lowercase().contains(currentFilter) ||
                            tool.description.lowercase().contains(currentFilter)
                }
    }

    /**
     * Because the server name is tested too, a filter that matches a server's name shows all of
     * that server's tools. With the filter "fil" and a server named "files", every tool under it
     * is listed.
     */
    private fun toolMatchesFilter(server: McpServerWithTools, tool: McpTool): Boolean {
        if (currentFilter.isEmpty()) return true

        return tool.name.lowercase().contains(currentFilter) ||
                tool.description.lowercase().contains(currentFilter) ||
                server.name.lowercase().contains(currentFilter)
    }

    private fun showNoSearchResults() {
        val noResultsPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            background = UIUtil.getPanelBackground()
            border = JBUI.Borders.empty(40, 20)

            add(JBLabel("No tools match your search").apply {
                alignmentX = Component.CENTER_ALIGNMENT
                foreground = UIUtil.getInactiveTextColor()
                horizontalAlignment = SwingConstants.CENTER
            })
        }
        contentPanel.add(noResultsPanel)
    }

    /**
     * Builds the header row for one MCP server. A server with status "error" gets no click handler
     * on the row, and createServerCheckBox also disables the checkbox for both "error" and
     * "blocked".
     */
    private fun createModernServerPanel(server: McpServerWithTools): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            // Keeps the preferred width and fixes the height. The unbounded maximum width lets
            // BoxLayout stretch the row across the panel.
            preferredSize = Dimension(preferredSize.width, SERVER_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, SERVER_ITEM_HEIGHT)
            border = JBUI.Borders.empty(0, 0) // Remove top/bottom padding

            // Records expanded only for a server seen for the first time, so a collapse the user
            // chose survives later rebuilds.
            if (!serverExpandedState.containsKey(server.name)) {
                serverExpandedState[server.name] = true
            }

            val leftPanel = createServerLeftPanelWithArrow(server)
            add(leftPanel, BorderLayout.WEST)

            // Servers in error state don't get a clickable panel
            val hasError = server.status == "error"

            if (!hasError) {
                makeServerPanelClickable(this, server)
            }
        }
    }

    /**
     * Uses the first open project, which may be null. On OK it takes the server's existing
     * sampling config, or a default one, and replaces only allowedModels with the chosen model
     * names.
     */
    private fun openSamplingModelSelector(serverName: String) {
        val project = ProjectManager.getInstance().openProjects.firstOrNull()
        val dialog = McpSamplingModelSelectorDialog(project, serverName)
        if (dialog.showAndGet()) {
            val selected = dialog.selectedModelNames()
            val service = McpSamplingConfigurationService.getInstance()
            val current = service.getSamplingConfig(serverName) ?: McpSamplingConfigurationService.SamplingConfig()
            service.setSamplingConfig(serverName, current.copy(allowedModels = selected))
        }
    }

    /**
     * A missing state counts as expanded, so the first toggle on any server collapses it.
     */
    private fun toggleServerExpansion(serverName: String) {
        val currentState = serverExpandedState[serverName] ?: true
        serverExpandedState[serverName] = !currentState
        refreshContentPreservingFocus()
    }

    private fun toggleBuiltInToolsExpansion() {
        builtInToolsExpanded = !builtInToolsExpanded
        refreshContentPreservingFocus()
    }

    /**
     * Builds the header row for built-in tools. Its expand state lives in builtInToolsExpanded
     * rather than in serverExpandedState.
     */
    private fun createBuiltInToolsPanel(builtInTools: List<LanguageModelTool>): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            preferredSize = Dimension(preferredSize.width, SERVER_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, SERVER_ITEM_HEIGHT)
            border = JBUI.Borders.empty(0, 0)

            val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply {
                background = null
            }

            val arrowButton = createExpandCollapseArrowButton(builtInToolsExpanded) {
                toggleBuiltInToolsExpansion()
            }.apply {
                toolTipText = if (builtInToolsExpanded) "Collapse built-in tools" else "Expand built-in tools"
            }

            // Checked only when every built-in tool is enabled. An empty list gives all() = true,
            // so the box starts checked.
            val checkBox = createModernCheckBox("", builtInTools.all { it.isEnabled }).apply {
                addKeyListener(navigationKeyAdapter)
                // Sends one onToolStatusChange per built-in tool, visible or not, with the type
                // defaulting to "client". It then sets the checkbox of each tool currently built,
                // and the ?. skips tools hidden by collapse or filter.
                addActionListener {
                    builtInTools.forEach { tool ->
                        onToolStatusChange(
                            BUILT_IN_TOOLS_CATEGORY,
                            tool.name,
                            isSelected,
                            tool.type ?: "client"
                        )
                        toolCheckboxes[BUILT_IN_TOOLS_CATEGORY to tool.name]?.isSelected = isSelected
                    }
                }
            }

            // Stored so each built-in tool row can update this header after its own toggle.
            builtInServerCheckbox = checkBox

            val label = JBLabel("Built-in tools").apply {
                foreground = UIUtil.getLabelForeground()
            }

            leftPanel.apply {
                add(arrowButton)
                add(Box.createHorizontalStrut(4))
                add(checkBox)
                add(Box.createHorizontalStrut(8))
                add(label)
            }

            add(leftPanel, BorderLayout.WEST)
        }
    }

    /**
     * Builds one indented row for a built-in tool, whose checkbox is registered under
     * BUILT_IN_TOOLS_CATEGORY.
     */
    private fun createBuiltInToolPanel(tool: LanguageModelTool): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            preferredSize = Dimension(preferredSize.width, TOOL_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, TOOL_ITEM_HEIGHT)
            border = JBUI.Borders.empty(2, INDENTATION, 2, 0)

            val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 1)).apply {
                background = null
            }

            val checkBox = createModernCheckBox("", tool.isEnabled).apply {
                addKeyListener(navigationKeyAdapter)
                addActionListener {
                    onToolStatusChange(
                        BUILT_IN_TOOLS_CATEGORY,
                        tool.name,
                        isSelected,
                        tool.type ?: "client"
                    )
                    // Recomputes the header only from the built-in checkboxes now in the map,
                    // which are the rows currently shown. For example, if a filter hides two of
                    // five tools, the header becomes checked once the three shown are checked.
                    builtInServerCheckbox?.isSelected = toolCheckboxes.filter { it.key.first == BUILT_IN_TOOLS_CATEGORY }
                        .all { it.value.isSelected }
                }
            }

            toolCheckboxes[BUILT_IN_TOOLS_CATEGORY to tool.name] = checkBox

            val label = JBLabel(tool.name).apply {
                foreground = UIUtil.getLabelForeground()
            }

            leftPanel.apply {
                add(checkBox)
                add(Box.createHorizontalStrut(8))
                add(label)
                // The description label is added only for non-blank text, so a row without one
                // shows just the checkbox and name.
                if (tool.description.isNotBlank()) {
                    add(Box.createHorizontalStrut(8))
                    add(JBLabel(tool.description).apply {
                        foreground = UIUtil.getInactiveTextColor()
                        font = font.deriveFont(font.size - 1f)
                    })
                }
            }

            add(leftPanel, BorderLayout.WEST)

            // Make panel clickable to toggle checkbox
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            // A click anywhere on the row goes through checkBox.doClick, so the same action
            // listener and callback run as for a direct click on the checkbox. Hovering swaps the
            // row background.
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    checkBox.doClick()
                }

                override fun mouseEntered(e: java.awt.event.MouseEvent) {
                    background = UIUtil.getListSelectionBackground(false)
                }

                override fun mouseExited(e: java.awt.event.MouseEvent) {
                    background = UIUtil.getPanelBackground()
                }
            })
        }
    }

    /**
     * Lays out the arrow, checkbox and name label, then the registry info and the error log link
     * when present, left to right with fixed struts between them.
     */
    private fun createServerLeftPanelWithArrow(server: McpServerWithTools): JPanel {
        val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 2)).apply {
            background = null
        }

        val hasError = server.status == "error"
        val hasRegistryInfo = !server.registryInfo.isNullOrEmpty()
        val hasBlocked = server.status == "blocked"

        // The server checkbox starts checked only when all its tools are enabled. A server with no
        // tools gives true.
        val categoryEnabled = server.tools.all { it.isEnabled }

        // Create expand/collapse arrow button
        val isExpanded = serverExpandedState[server.name] ?: true
        val arrowButton = createExpandCollapseArrowButton(isExpanded) {
            toggleServerExpansion(server.name)
        }.apply {
            toolTipText = if (isExpanded) "Collapse tools" else "Expand tools"
        }

        // Create server checkbox
        val serverCheckbox = createServerCheckBox(server, hasError || hasBlocked, categoryEnabled)

        // Create server name label
        val serverNameLabel = createServerLabel(server, hasError || hasBlocked)

        leftPanel.apply {
            add(arrowButton)
            add(Box.createHorizontalStrut(4))
            add(serverCheckbox)
            add(Box.createHorizontalStrut(8))
            add(serverNameLabel)
            add(Box.createHorizontalStrut(8))

            // hasRegistryInfo has already ruled out null and empty text at this point.
            if (hasRegistryInfo) {
                addRegistryInfoDisplay(this, server.registryInfo!!)
            }

            // Only "error" gets the log link; a "blocked" server is greyed out but has no link.
            if (hasError) {
                addErrorDisplay(this, server)
            }
        }

        return leftPanel
    }

    private fun addErrorDisplay(leftPanel: JPanel, server: McpServerWithTools) {
        leftPanel.add(Box.createHorizontalStrut(8))
        val errorLabel = createViewErrorLogLink(server)
        leftPanel.add(errorLabel)
    }

    private fun addRegistryInfoDisplay(leftPanel: JPanel, registryInfo: String) {
        leftPanel.add(Box.createHorizontalStrut(8))
        val infoLabel = JBLabel(registryInfo).apply {
            foreground = UIUtil.getInactiveTextColor()
            font = font.deriveFont(font.size - 1f)
        }
        leftPanel.add(infoLabel)
    }

    /**
     * A clickable label that uses the theme's error colour and opens the log tool window for this
     * server.
     */
    private fun createViewErrorLogLink(server: McpServerWithTools): JBLabel {
        return JBLabel("View Error Log").apply {
            foreground = Style.Colors.CodeVision.errorForeground
            font = font.deriveFont(font.size - 1f)
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = "View Error log"
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    openMcpLogToolWindowAndSelectServer(server.name)
                }
            })
        }
    }

    /**
     * The hasError parameter covers both error and blocked servers here: such a box is unchecked
     * and disabled. A toggle calls onServerStatusChange once and then sets the visible tool
     * checkboxes directly. Setting isSelected does not fire their action listeners, so no per-tool
     * callback is sent.
     */
    private fun createServerCheckBox(
        server: McpServerWithTools, hasError: Boolean, categoryEnabled: Boolean
    ): JBCheckBox {
        return createModernCheckBox("", if (hasError) false else categoryEnabled).apply {
            isEnabled = !hasError
            addKeyListener(navigationKeyAdapter)
            addActionListener {
                val enabled = isSelected
                onServerStatusChange(server.name, enabled)
                updateToolCheckboxesForServer(server.name, enabled)
            }
            // Registering the box here makes it reachable from the row click handler and adds it
            // to the focus list.
            serverCheckboxes[server.name] = this
        }
    }

    private fun createServerLabel(server: McpServerWithTools, hasStatus: Boolean): JBLabel {
        return JBLabel(server.name).apply {
            // A server with a status is drawn in the inactive colour, matching its disabled
            // checkbox.
            foreground = if (hasStatus) UIUtil.getInactiveTextColor() else UIUtil.getLabelForeground()
        }
    }

    /**
     * Uses the first open project and returns when there is none. The tool window is looked up by
     * its id, and the show callback runs once it is visible, selecting the server in the first
     * content when that content's disposer is the log view. If this panel sits inside a JDialog,
     * that dialog is disposed afterwards.
     */
    private fun openMcpLogToolWindowAndSelectServer(serverName: String) {
        try {
            val project = ProjectManager.getInstance().openProjects.firstOrNull() ?: return
            val toolWindowManager = ToolWindowManager.getInstance(project)
            val toolWindow = toolWindowManager.getToolWindow("GitHub Copilot MCP Log")

            toolWindow?.show {
                val content = toolWindow.contentManager.getContent(0)
                (content?.disposer as? CopilotMCPLogView)?.selectServer(serverName)
            }

            SwingUtilities.getWindowAncestor(this)?.let {
                if (it is javax.swing.JDialog) {
                    it.dispose()
                }
            }
        } catch (e: Exception) {
        }
    }

    private fun makeServerPanelClickable(panel: JPanel, server: McpServerWithTools) {
        panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        panel.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // doClick on the registered server checkbox triggers its action listener, so a
                // click on the row and a click on the box behave the same.
                serverCheckboxes[server.name]?.doClick()
            }

            override fun mouseEntered(e: java.awt.event.MouseEvent) {
                panel.background = UIUtil.getListSelectionBackground(false)
            }

            override fun mouseExited(e: java.awt.event.MouseEvent) {
                panel.background = UIUtil.getPanelBackground()
            }
        })
    }

    /**
     * Setting isSelected does not fire action listeners, so only the checkboxes change. Tools
     * whose rows are not currently built are left as they are.
     */
    private fun updateToolCheckboxesForServer(serverName: String, enabled: Boolean) {
        toolCheckboxes.filter { it.key.first == serverName }
            .forEach { (_, checkbox) -> checkbox.isSelected = enabled }
    }

    /**
     * Builds one indented MCP tool row of fixed height, with its checkbox on the left and the
     * whole row clickable.
     */
    private fun createModernToolPanel(
        serverName: String, toolName: String, toolDescription: String, enabled: Boolean
    ): JPanel {
        return JPanel(BorderLayout()).apply {
            background = UIUtil.getPanelBackground()
            preferredSize = Dimension(preferredSize.width, TOOL_ITEM_HEIGHT)
            maximumSize = Dimension(Int.MAX_VALUE, TOOL_ITEM_HEIGHT)
            // The left inset of INDENTATION places tool rows under their server's checkbox rather
            // than under its arrow.
            border = JBUI.Borders.empty(2, INDENTATION, 2, 0)

            val leftPanel = createToolLeftPanel(serverName, toolName, toolDescription, enabled)
            add(leftPanel, BorderLayout.WEST)
            makeToolPanelClickable(this, serverName, toolName)
        }
    }

    private fun createToolLeftPanel(
        serverName: String, toolName: String, toolDescription: String, enabled: Boolean
    ): JPanel {
        return JPanel(FlowLayout(FlowLayout.LEFT, 0, 1)).apply {
            background = null

            val checkBox = createToolCheckBox(serverName, toolName, enabled)
            val label = JBLabel(toolName).apply { foreground = UIUtil.getLabelForeground() }

            add(checkBox)
            add(Box.createHorizontalStrut(8))
            add(label)

            if (toolDescription.isNotBlank()) {
                add(Box.createHorizontalStrut(8))
                add(JBLabel(toolDescription).apply {
                    foreground = UIUtil.getInactiveTextColor()
                    font = font.deriveFont(font.size - 1f)
                })
            }
        }
    }

    /**
     * Reports the change with type "mcp", then recomputes the server checkbox from that server's
     * tool boxes.
     */
    private fun createToolCheckBox(serverName: String, toolName: String, enabled: Boolean): JBCheckBox {
        return createModernCheckBox("", enabled).apply {
            addKeyListener(navigationKeyAdapter)
            addActionListener {
                onToolStatusChange(serverName, toolName, isSelected, "mcp")
                updateServerCheckbox(serverName)
            }
            toolCheckboxes[serverName to toolName] = this
        }
    }

    private fun makeToolPanelClickable(panel: JPanel, serverName: String, toolName: String) {
        panel.cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        panel.addMouseListener(object : java.awt.event.MouseAdapter() {
            override fun mouseClicked(e: java.awt.event.MouseEvent) {
                // The checkbox is looked up in the map at click time rather than captured, so the
                // row always clicks the box registered under its key.
                toolCheckboxes[serverName to toolName]?.doClick()
            }

            override fun mouseEntered(e: java.awt.event.MouseEvent) {
                panel.background = UIUtil.getListSelectionBackground(false)
            }

            override fun mouseExited(e: java.awt.event.MouseEvent) {
                panel.background = UIUtil.getPanelBackground()
            }
        })
    }

    /**
     * The text is empty because each row draws its name with a separate label. The box is
     * non-opaque so the row's hover background shows behind it.
     */
    private fun createModernCheckBox(text: String, selected: Boolean): JBCheckBox {
        return JBCheckBox(text, selected).apply {
            border = JBUI.Borders.empty()
            isOpaque = false
            isFocusPainted = true
        }
    }

    /**
     * Counts only the checkboxes currently in the map for that server. The box becomes checked
     * when every one of them is selected.
     */
    private fun updateServerCheckbox(serverName: String) {
        val allToolsEnabled = toolCheckboxes.filter { it.key.first == serverName }
            .all { (_, checkbox) -> checkbox.isSelected }
        serverCheckboxes[serverName]?.isSelected = allToolsEnabled
    }

    /**
     * The focus order is the search editor, then every server checkbox, then every tool checkbox
     * (built-in ones first, since showToolList adds them first), each group in insertion order.
     * For example, with built-ins collapsed and servers A and B with one tool each, the order is
     * [search, A, B, A's tool, B's tool].
     */
    private fun allFocusableComponents(): List<Component> = buildList {
        add(searchField.textEditor)
        addAll(serverCheckboxes.values)
        addAll(toolCheckboxes.values)
    }

    /**
     * The panel becomes its own focus cycle root, so Tab and Shift+Tab use this policy and wrap
     * within the panel.
     */
    private fun setupFocusCycling() {
        isFocusCycleRoot = true
        focusTraversalPolicy = object : LayoutFocusTraversalPolicy() {
            override fun getComponentAfter(container: Container, component: Component): Component {
                val components = allFocusableComponents()
                val index = components.indexOf(component)
                // Past the last entry, or from a component not in the list, Tab wraps to the
                // search editor. The list always holds the search editor, so firstOrNull is never
                // null here.
                return if (index >= 0 && index < components.size - 1) {
                    components[index + 1]
                } else {
                    components.firstOrNull() ?: super.getComponentAfter(container, component)
                }
            }

            override fun getComponentBefore(container: Container, component: Component): Component {
                val components = allFocusableComponents()
                val index = components.indexOf(component)
                // Index 0 or -1 wraps to the last entry in the list.
                return if (index > 0) {
                    components[index - 1]
                } else {
                    components.lastOrNull() ?: super.getComponentBefore(container, component)
                }
            }
        }
    }

    /**
     * invokeLater defers the rebuild until the current document or mouse event has finished, so it
     * does not run while that listener is still executing.
     */
    private fun refreshContentPreservingFocus() {
        SwingUtilities.invokeLater {
            preserveSearchFieldFocus { refreshContent() }
        }
    }

    /**
     * Uses a label rather than a button, so it takes no focus and stays out of the focus list. The
     * icon reflects the state at build time and is replaced on the next rebuild.
     */
    private fun createExpandCollapseArrowButton(isExpanded: Boolean, onToggle: () -> Unit): JBLabel {
        val arrowIcon = if (isExpanded) {
            AllIcons.General.ArrowDown
        } else {
            AllIcons.General.ArrowRight
        }

        return JBLabel(arrowIcon).apply {
            cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
            toolTipText = if (isExpanded) "Collapse" else "Expand"
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    onToggle()
                    e.consume()
                }
            })
        }
    }

    /**
     * The focus request is queued for a later event-queue turn, so it runs after the caller has
     * finished its current handling, such as placing this panel in a popup. The method returns
     * this same instance.
     */
    fun createPopupPanel(): JPanel {
        SwingUtilities.invokeLater {
            searchField.requestFocusInWindow()
        }
        return this
    }
}
