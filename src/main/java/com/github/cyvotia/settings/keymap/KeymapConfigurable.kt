/*
 * A read-only settings page that lists every registered non-group action whose ID starts with
 * "copilot." alongside the shortcuts the active keymap binds to it. createComponent builds the
 * panel once and reuses it until disposeUIResources clears the panel, table and model. The table
 * model loads its rows when it is built and again on each reset. Shortcuts are edited only in the
 * IDE's own Keymap page, which the button opens, so isModified always reports false and apply has
 * nothing to save.
 */
package com.github.cyvotia.settings.keymap

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.openapi.keymap.KeymapUtil
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout

import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.table.AbstractTableModel

/**
 * Settings UI for Copilot keyboard shortcuts.
 * Displays all Copilot actions and their assigned keyboard shortcuts in a table.
 */
class KeymapConfigurable : Configurable {

    /**
     * Cached UI pieces. They stay null until createComponent runs and return to null on dispose.
     */
    private var panel: JPanel? = null
    private var table: JBTable? = null
    private var tableModel: CopilotKeymapTableModel? = null

    override fun getDisplayName(): String = "Keymap"

    override fun createComponent(): JComponent? {
        // The panel is built at most once per UI lifetime, and later calls return the same
        // instance.
        if (panel == null) {
            panel = createMainPanel()
        }
        return panel
    }

    private fun createMainPanel(): JPanel {
        val mainPanel = JPanel(BorderLayout())
        mainPanel.border = JBUI.Borders.empty(10)

        // Create table with action names and shortcuts
        tableModel = CopilotKeymapTableModel()
        table = JBTable(tableModel).apply {
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
            rowHeight = 28
        }

        val scrollPane = JBScrollPane(table)
        mainPanel.add(scrollPane, BorderLayout.CENTER)

        // Button panel at bottom
        val buttonPanel = JPanel()
        buttonPanel.layout = BoxLayout(buttonPanel, BoxLayout.X_AXIS)
        buttonPanel.border = JBUI.Borders.emptyTop(10)

        val openKeymapButton = JButton("Edit in Keymap Settings...")
        // The button does not change anything on this page; it only opens the IDE Keymap settings.
        openKeymapButton.addActionListener { openKeymapSettings() }
        buttonPanel.add(openKeymapButton)

        mainPanel.add(buttonPanel, BorderLayout.SOUTH)

        return mainPanel
    }

    private fun openKeymapSettings() {
        val project = ProjectManager.getInstance().defaultProject
        // The settings page is looked up by the name "Keymap" and opened with the default project.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, "Keymap")
    }

    /**
     * This page holds no editable state, so it never has unsaved changes.
     */
    override fun isModified(): Boolean = false

    override fun apply() {
        // Keymap changes are managed by IDE
    }

    override fun reset() {
        // Re-reads the shortcuts so bindings changed in the Keymap page appear here. Nothing
        // happens if the UI has been disposed.
        tableModel?.refresh()
    }

    override fun disposeUIResources() {
        // Clearing these makes the next createComponent call build a fresh panel and model.
        panel = null
        table = null
        tableModel = null
    }

    /**
     * Table model for displaying Copilot actions.
     */
    private class CopilotKeymapTableModel : AbstractTableModel() {
        private val columnNames = arrayOf("Action", "Keymap")
        /**
         * Table rows. Each refresh rebuilds the whole list.
         */
        private val copilotActions = mutableListOf<CopilotActionInfo>()

        init {
            // Loads the rows at construction, so the table has data when it first shows.
            refresh()
        }

        fun refresh() {
            // The list is cleared first so that repeated refreshes do not duplicate rows.
            copilotActions.clear()
            loadCopilotActions()
            fireTableDataChanged()
        }

        private fun loadCopilotActions() {
            val actionManager = ActionManager.getInstance()
            val keymap = KeymapManager.getInstance().activeKeymap

            // Get all action IDs that start with "copilot."
            val allActionIds = actionManager.getActionIdList("")
            // An ID is kept only if it has the prefix and resolves to an action whose class simple
            // name lacks "Group". A class named CopilotActionGroup is dropped, and so is any ID
            // with no registered action.
            val copilotActionIds = allActionIds.filter { actionId ->
                actionId.startsWith("copilot.") && 
                actionManager.getAction(actionId)?.let { action ->
                    // Exclude ActionGroups from display
                    !action.javaClass.simpleName.contains("Group")
                } ?: false
            }

            for (actionId in copilotActionIds) {
                // Skips any ID whose action no longer resolves at this point.
                val action = actionManager.getAction(actionId) ?: continue
                val shortcuts = keymap.getShortcuts(actionId)
                val shortcutText = if (shortcuts.isNotEmpty()) {
                    // An action with two shortcuts shows both in one cell, separated by ", ".
                    shortcuts.joinToString(", ") { KeymapUtil.getShortcutText(it) }
                } else {
                    "Not assigned"
                }

                // The sort below keys on the literal "Not assigned" text. It must match the
                // placeholder set above, or unassigned actions will not sort last.
                copilotActions.add(
                    CopilotActionInfo(
                        id = actionId,
                        name = getActionDisplayName(action, actionId),
                        shortcut = shortcutText
                    )
                )
            }

            // Sort unassigned actions last, then by name
            copilotActions.sortWith(compareBy<CopilotActionInfo> { it.shortcut == "Not assigned" }
                .thenBy { it.name })
        }

        private fun getActionDisplayName(action: AnAction, actionId: String): String {
            // Use the template presentation text, falling back to the action ID without its prefix
            return action.templatePresentation.text ?: actionId.removePrefix("copilot.")
        }

        override fun getRowCount(): Int = copilotActions.size

        override fun getColumnCount(): Int = columnNames.size

        override fun getColumnName(column: Int): String = columnNames[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            // rowIndex must be below getRowCount, which can change after a refresh.
            val actionInfo = copilotActions[rowIndex]
            return when (columnIndex) {
                0 -> actionInfo.name
                1 -> actionInfo.shortcut
                else -> ""
            }
        }

        /**
         * Every cell is read-only.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false
    }

    /**
     * Data class for Copilot action info.
     */
    private data class CopilotActionInfo(
        val id: String,
        val name: String,
        val shortcut: String
    )
}
