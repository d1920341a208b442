/*
 * Edits a list of terminal command rules, each a command text with an auto-approve flag, and syncs
 * it with CopilotApplicationState. reset loads the state's map into the rules list, apply writes
 * the list back as a map, and isModified compares the two as maps. The table model holds the same
 * list instance, so toolbar actions and cell edits change it in place and then fire a full data
 * change to redraw. The list is re-sorted case-insensitively by command after loads, additions,
 * resets and cell edits, so table row order follows command text.
 */
package com.github.cyvotia.settings.chat

import com.github.cyvotia.settings.CopilotApplicationState
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ui.Messages
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.Component
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

/**
 * Terminal auto-approve settings section:
 *  - Allowed terminal commands (auto-approve list) table against ApplicationState
 *  - Toolbar actions: Add, Remove Selected, Reset to Defaults (with input dialog)
 */
class TerminalAutoApproveSection {

    /**
     * Fields are mutable so the table model's setValueAt can edit a rule in place instead of
     * replacing it.
     */
    private data class TerminalCommandRule(
            var command: String,
            var autoApprove: Boolean
    )

    /**
     * The table model receives this exact list, so every change here is what the table shows once
     * fireTableDataChanged runs.
     */
    private val rules = mutableListOf<TerminalCommandRule>()

    /**
     * Stays null until component is first read; a reset before that only refills rules and
     * notifies nothing.
     */
    private var table: JBTable? = null
    /**
     * Built once on first access; later reads return the same panel and table.
     */
    val component: JComponent by lazy { buildComponent() }

    fun reset(state: CopilotApplicationState) {
        rules.clear()
        // Entries arrive in the state map's order, which sortRules then replaces with command
        // order.
        state.getTerminalAutoApproveRules().forEach { (cmd, auto) -> rules.add(TerminalCommandRule(cmd, auto)) }
        sortRules()
        (table?.model as? TerminalAutoApproveTableModel)?.fireTableDataChanged()
    }

    fun apply(state: CopilotApplicationState) {
        // associate keeps the last rule per command, so rows "ls"=true then "ls"=false store
        // ls→false.
        state.setTerminalAutoApproveRules(rules.associate { it.command to it.autoApprove })
    }

    fun isModified(state: CopilotApplicationState): Boolean {
        val stateMap = state.getTerminalAutoApproveRules()
        val uiMap = rules.associate { it.command to it.autoApprove }
        // Map equality ignores order, so sorting alone never marks the section modified.
        return uiMap != stateMap
    }

    private fun buildComponent(): JComponent {
        // Build the table with custom cell renderer for Command column
        if (table == null) {
            val model = TerminalAutoApproveTableModel(rules)
            table = JBTable(model).apply {
                selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
                rowHeight = 28
                // With no row sorter, view rows equal model rows, which the Add action relies on
                // when it selects the added rule by its model row.
                autoCreateRowSorter = false
                intercellSpacing = JBUI.emptySize()
                setStriped(true)
                autoResizeMode = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS
                // Custom renderer for Command column: gray if autoApprove=false
                setDefaultRenderer(String::class.java, TerminalCommandCellRenderer { viewRow ->
                    val modelRow = convertRowIndexToModel(viewRow)
                    // The renderer is given a view row; it is converted before indexing the shared
                    // list.
                    model.getItemAt(modelRow).autoApprove
                })
                // Header: left-align headers to match content
                val headerRenderer = tableHeader.defaultRenderer
                // Alignment can only be set when the header uses a DefaultTableCellRenderer;
                // otherwise the header is left as is.
                if (headerRenderer is DefaultTableCellRenderer) {
                    headerRenderer.horizontalAlignment = SwingConstants.LEFT
                }
                // Column widths
                columnModel.getColumn(0).preferredWidth = JBUI.scale(200)
                columnModel.getColumn(1).preferredWidth = JBUI.scale(120)
                columnModel.getColumn(1).maxWidth = JBUI.scale(160)
            }
        }

        // Non-null here because the branch above assigns it whenever it was still null.
        val tbl = table!!
        val decorator = ToolbarDecorator.createDecorator(tbl)
                .disableUpDownActions()
                .disableRemoveAction()
                .disableAddAction()
                .addExtraAction(object : AnAction(Text.ADD_TITLE, Text.ADD_PROMPT, AllIcons.General.Add) {
                    override fun actionPerformed(e: AnActionEvent) {
                        // Cancelling returns null, which becomes an empty string and ends the
                        // action without adding anything.
                        val text = Messages.showInputDialog(null, Text.ADD_PROMPT, Text.ADD_TITLE, null)
                        val normalized = text?.trim().orEmpty()
                        if (normalized.isEmpty()) return
                        // New commands start auto-approved.
                        val added = TerminalCommandRule(normalized, true)
                        rules.add(added)
                        sortRules()
                        val tm = tbl.model as TerminalAutoApproveTableModel
                        tm.fireTableDataChanged()
                        // Sorting has moved the new rule, and another rule may have identical
                        // text, so it is found by identity rather than by equals.
                        val newRow = rules.indexOfFirst { it === added }
                        if (newRow >= 0) {
                            tbl.setRowSelectionInterval(newRow, newRow)
                        }
                    }
                })
                .addExtraAction(object : AnAction(Text.REMOVE_SELECTED, Text.REMOVE_SELECTED, AllIcons.General.Remove) {
                    override fun actionPerformed(e: AnActionEvent) {
                        val selectedViewRow = tbl.selectedRow
                        if (selectedViewRow < 0) return
                        // Only a row inside the list's range is removed; other values leave the
                        // list untouched.
                        val selectedRow = tbl.convertRowIndexToModel(selectedViewRow)
                        if (selectedRow in rules.indices) {
                            rules.removeAt(selectedRow)
                            val tm = tbl.model as TerminalAutoApproveTableModel
                            tm.fireTableDataChanged()
                            val size = tm.rowCount
                            if (size > 0) {
                                // Keeps the selection near the removed row: removing row 4 of 5
                                // leaves 4 rows, so row 3 is selected.
                                val newRow = minOf(selectedRow, size - 1)
                                tbl.setRowSelectionInterval(newRow, newRow)
                            }
                        }
                    }
                })
                .addExtraAction(object : AnAction(Text.RESET_DEFAULTS, Text.RESET_DEFAULTS, AllIcons.General.Reset) {
                    override fun actionPerformed(e: AnActionEvent) {
                        rules.clear()
                        // Replaces every current rule with the defaults rather than merging them.
                        rules.addAll(defaultTerminalRules())
                        sortRules()
                        val tm = tbl.model as TerminalAutoApproveTableModel
                        tm.fireTableDataChanged()
                        if (tm.rowCount > 0) tbl.setRowSelectionInterval(0, 0)
                    }
                })

        return decorator.createPanel()
    }

    private fun defaultTerminalRules(): List<TerminalCommandRule> =
            CopilotApplicationState.DEFAULT_TERMINAL_RULES.map { (k, v) -> TerminalCommandRule(k, v) }

    private fun sortRules() {
        rules.sortBy { it.command.lowercase() }
    }

    // ---------------- Table model ----------------
    private class TerminalAutoApproveTableModel(private val items: MutableList<TerminalCommandRule>) :
            AbstractTableModel() {
        private val columnNames = arrayOf("Command", "Auto-Approve")
        /**
         * No bounds check; callers must pass a valid model row.
         */
        fun getItemAt(modelRow: Int): TerminalCommandRule = items[modelRow]

        override fun getRowCount(): Int = items.size
        override fun getColumnCount(): Int = columnNames.size
        override fun getColumnName(column: Int): String = columnNames[column]
        override fun getColumnClass(columnIndex: Int): Class<*> =
                when (columnIndex) {
                    0 -> String::class.java
                    // Reporting Boolean makes JTable show this column with its checkbox renderer
                    // and editor.
                    1 -> java.lang.Boolean::class.java
                    else -> Any::class.java
                }
        /**
         * Both columns are editable, so the command text can be changed in place as well as the
         * flag.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = true
        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any =
                when (columnIndex) {
                    0 -> items[rowIndex].command
                    1 -> items[rowIndex].autoApprove
                    else -> ""
                }
        override fun setValueAt(aValue: Any?, rowIndex: Int, columnIndex: Int) {
            // Out-of-range rows are ignored rather than throwing.
            if (rowIndex !in items.indices) return
            when (columnIndex) {
                0 -> items[rowIndex].command = (aValue as? String)?.trim().orEmpty()
                // Any value that is not a Boolean is stored as false.
                1 -> items[rowIndex].autoApprove = aValue as? Boolean ?: false
                else -> return
            }
            // An edited command may move to a new row after this re-sort, so the full data-change
            // event follows.
            items.sortBy { it.command.lowercase() }
            fireTableDataChanged()
        }
    }

    // ---------------- Cell renderer for Command column ----------------
    private class TerminalCommandCellRenderer(
            private val isAutoApprovedAtViewRow: (Int) -> Boolean
    ) : DefaultTableCellRenderer() {
        override fun getTableCellRendererComponent(
                table: JTable,
                value: Any?,
                isSelected: Boolean,
                hasFocus: Boolean,
                row: Int,
                column: Int
        ): Component {
            val c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)
            val autoApproved = isAutoApprovedAtViewRow(row)
            // A null foreground falls back to the default color; only unselected,
            // non-auto-approved rows are drawn gray.
            foreground = if (isSelected || autoApproved) null else JBColor.GRAY
            horizontalAlignment = SwingConstants.LEFT
            border = JBUI.Borders.empty(0, 8)
            return c
        }
    }

    /**
     * Labels shared by the toolbar actions and the add dialog.
     */
    object Text {
        const val ADD_TITLE = "Add Command"
        const val ADD_PROMPT = "Enter a command or regex"
        const val RESET_DEFAULTS = "Reset to Defaults"
        const val REMOVE_SELECTED = "Remove Selected"
    }
}
