/*
 * Shows a modal IDE dialog that names one plugin and shows a side-by-side diff of two JSON
 * configurations, then reports the user's choice through callbacks. The init block sets the title
 * and size and then calls init(), which makes the framework build the content: createCenterPanel
 * stacks a one-row plugin table above the diff viewer. Both configurations are pretty-printed by
 * the same Gson instance, so formatting alone never shows up as a change. Accepting runs onAccept
 * and cancelling runs onReject, each after the base class has closed the dialog.
 */
package com.github.cyvotia.mcp.extension.diff

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeys
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Font
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel

/**
 * Dialog for showing MCP configuration changes when plugins register MCP servers.
 * Displays plugin information and a diff view of the changes to mcp.json.
 */
class McpConfigurationDiffDialog(
    private val project: Project?,
    private val pluginInfo: McpConfigurationDiffService.PluginInfo,
    private val currentConfig: JsonObject,
    private val proposedConfig: JsonObject,
    private val onAccept: () -> Unit,
    private val onReject: () -> Unit
) : DialogWrapper(project) {

    /**
     * Pretty printing puts each key on its own line, so the diff viewer can highlight changes key
     * by key instead of marking one long line as changed.
     */
    private val gson: Gson = GsonBuilder().setPrettyPrinting().create()

    init {
        title = "MCP Configuration Changes"
        setSize(JBUI.scale(1000), JBUI.scale(700))
        // init() must run after the title and size are set, because it builds the panels and
        // buttons through createCenterPanel and createActions. The property initializers,
        // including gson, run before this block, so they are ready when those methods read them.
        init()
    }

    override fun createCenterPanel(): JComponent {
        val mainPanel = JPanel(BorderLayout())

        // Plugin information panel at the top
        val pluginInfoPanel = createPluginInfoPanel()
        mainPanel.add(pluginInfoPanel, BorderLayout.NORTH)

        // Diff panel in the center
        val diffPanel = createDiffPanel()
        mainPanel.add(diffPanel, BorderLayout.CENTER)

        return mainPanel
    }

    private fun createPluginInfoPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.border = JBUI.Borders.empty(10)

        // Information label
        val headerLabel = JBLabel("The following plugin wants to update MCP configurations.")
        // scaleFontSize keeps the 14pt header in proportion on HiDPI screens, matching the
        // JBUI.scale sizes used elsewhere in the dialog.
        headerLabel.font = headerLabel.font.deriveFont(Font.BOLD).deriveFont(JBUI.scaleFontSize(14f))
        panel.add(headerLabel, BorderLayout.NORTH)

        // Create table with plugin information
        val tableData = arrayOf(
            arrayOf(pluginInfo.pluginName, pluginInfo.pluginId, pluginInfo.pluginPublisher)
        )
        val columnNames = arrayOf("Plugin Name", "Plugin ID", "Plugin Publisher")
        
        val tableModel = DefaultTableModel(tableData, columnNames)
        val table = JBTable(tableModel)
        
        // Style the table for JetBrains IDE look and feel
        table.isEnabled = false  // Make it read-only
        table.tableHeader.reorderingAllowed = false
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
        table.setShowGrid(false)
        table.autoResizeMode = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS
        table.fillsViewportHeight = false
        
        val borderColor = JBColor.border()
        
        // Only the bottom edge is set, which draws a single divider line under the column headers
        // and no other border.
        table.tableHeader.border = JBUI.Borders.customLine(borderColor, 0, 0, 1, 0)
        
        // Set column widths for better display
        val columnModel = table.columnModel
        columnModel.getColumn(0).preferredWidth = JBUI.scale(200) // Plugin Name
        columnModel.getColumn(1).preferredWidth = JBUI.scale(300) // Plugin ID
        columnModel.getColumn(2).preferredWidth = JBUI.scale(200) // Plugin Publisher

        // Custom renderer for consistent cell styling
        val cellRenderer = DefaultTableCellRenderer()
        cellRenderer.horizontalAlignment = SwingConstants.LEFT
        cellRenderer.foreground = JBColor.foreground()
        
        columnModel.getColumn(0).cellRenderer = cellRenderer
        columnModel.getColumn(1).cellRenderer = cellRenderer
        columnModel.getColumn(2).cellRenderer = cellRenderer

        val scrollPane = JBScrollPane(table)
        val preferredWidth = JBUI.scale(950)
        // Tall enough for the header and the single row, plus minimal padding
        val preferredHeight = table.rowHeight + table.tableHeader.preferredSize.height + JBUI.scale(10)
        val minWidth = JBUI.scale(600)        // Ensure reasonable minimum width
        // The minimum equals the preferred height, so the layout cannot squeeze the table below
        // its single visible row.
        val minHeight = preferredHeight
        
        scrollPane.preferredSize = java.awt.Dimension(preferredWidth, preferredHeight)
        scrollPane.minimumSize = java.awt.Dimension(minWidth, minHeight)
        scrollPane.border = JBUI.Borders.empty(10, 0, 0, 0)
        scrollPane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        scrollPane.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_NEVER

        panel.add(scrollPane, BorderLayout.CENTER)

        return panel
    }

    private fun createDiffPanel(): JComponent {
        val contentFactory = DiffContentFactory.getInstance()
        val fileTypeManager = FileTypeManager.getInstance()

        // Create content for current and proposed configurations
        val currentJsonString = gson.toJson(currentConfig)
        val proposedJsonString = gson.toJson(proposedConfig)

        // Create diff content - each configuration is shown as a whole JSON document
        val jsonFileType = fileTypeManager.getFileTypeByExtension("json")
        // Giving both contents the JSON file type enables syntax highlighting in each pane. The
        // project may be null here, as the constructor allows.
        val currentContent = contentFactory.create(project, currentJsonString, jsonFileType)
        val proposedContent = contentFactory.create(project, proposedJsonString, jsonFileType)

        val diffRequest = SimpleDiffRequest(
            "MCP Configuration Changes",
            currentContent,
            proposedContent,
            "Current mcp.json",
            "After changes"
        ).apply {
            // Whitespace differences stay visible, so a change that only alters indentation or
            // line breaks still appears in the diff.
            putUserData(DiffUserDataKeys.DO_NOT_IGNORE_WHITESPACES, true)
        }

        // Passing the dialog's disposable ties the diff panel's lifetime to the dialog, so its
        // editors are released when the dialog is disposed. The window argument parents the panel
        // to this dialog's own window.
        val diffPanel = DiffManager.getInstance().createRequestPanel(project, disposable, window)
        diffPanel.setRequest(diffRequest)
        diffPanel.component.preferredSize = java.awt.Dimension(JBUI.scale(950), JBUI.scale(500))

        return diffPanel.component
    }

    override fun createActions(): Array<Action> {
        // Replacing the default action list leaves exactly these two buttons. Only the labels of
        // the standard OK and Cancel actions change, not their behaviour.
        return arrayOf(
            okAction.apply { putValue(Action.NAME, "Accept Changes") },
            cancelAction.apply { putValue(Action.NAME, "Cancel") }
        )
    }

    override fun doOKAction() {
        // The super call runs first and closes the dialog, so onAccept runs after the dialog is
        // gone.
        super.doOKAction()
        onAccept()
    }

    override fun doCancelAction() {
        // Just as with accepting, onReject runs only after the base class has closed the dialog.
        super.doCancelAction()
        onReject()
    }
}
