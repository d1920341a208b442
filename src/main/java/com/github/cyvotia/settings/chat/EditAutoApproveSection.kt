/*
 * Backs a settings table of file-edit auto-approve rules, split into read-only default rules and
 * editable user rules held in two separate lists. reset fills the user list from saved state and,
 * until defaults have loaded, starts an asynchronous fetch from FileSafetyRulesService, with
 * client-side defaults as the fallback. Both fetch callbacks update the lists on the UI thread via
 * invokeLater. The table model reads both lists live, defaults first, so each change needs only
 * sortRules and fireTableDataChanged to show. apply writes defaults then user rules into state,
 * and isModified compares that same ordered list against the saved non-blank rules.
 */
package com.github.cyvotia.settings.chat

import com.github.cyvotia.lang.agent.commands.FileSafetyRule
import com.github.cyvotia.settings.CopilotApplicationState
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.JBColor
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Font
import javax.swing.JComponent
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

/**
 * Edit Auto-Approve patterns section.
 * Manages regex/glob patterns for determining which file edits are automatically approved.
 */
class EditAutoApproveSection {

    /**
     * Passed by reference into the table model, which reads and edits this same list, so add,
     * remove and cell edits all act on it directly.
     */
    private val userRules = mutableListOf<EditFileRule>()
    /**
     * Filled only by the loader callbacks, with isDefault set on every entry; also shared with the
     * table model, which always lists these before user rules.
     */
    private val defaultRules = mutableListOf<EditFileRule>()
    /**
     * Set once by buildComponent and null until then, so the refresh calls in reset and in the
     * loader callbacks do nothing before the component exists.
     */
    private var table: JBTable? = null
    /**
     * Written only inside the invokeLater blocks. Until it is true, each reset starts another
     * fetch, and the first callback to run wins because later ones return at their guard.
     */
    private var defaultRulesLoaded = false

    /**
     * Built on first access; buildComponent also reuses an existing table instead of creating a
     * second one.
     */
    val component: JComponent by lazy { buildComponent() }

    /**
     * Runs before defaults may have arrived, so the filter below can only drop saved patterns that
     * match the client-side list or defaults already loaded; the loader removes the rest later.
     */
    fun reset(state: CopilotApplicationState) {
        userRules.clear()

        // Load user rules from state (exclude any hardcoded defaults that might have been saved)
        state.getEditAutoApproveRules()
            .filter { rule -> rule.pattern.isNotBlank() && !isDefaultRule(rule.pattern) }
            .forEach { rule ->
                userRules.add(
                    EditFileRule(
                        pattern = rule.pattern,
                        autoApprove = rule.isAutoApprove,
                        description = rule.description ?: ""
                    )
                )
            }

        // Load default rules from CLS service (only once)
        if (!defaultRulesLoaded) {
            // Asynchronous: the sort and refresh below cover only the user rules just loaded, and
            // defaults appear when a callback runs.
            loadDefaultRulesFromCLS()
        }

        sortRules()
        (table?.model as? EditAutoApproveTableModel)?.fireTableDataChanged()
    }

    /**
     * Load default rules from the Language Server (CLI)
     */
    private fun loadDefaultRulesFromCLS() {
        // The result callbacks may run off the UI thread, so each hands its work to invokeLater
        // before touching the lists or the table.
        val service = service<FileSafetyRulesService>()
        service.getDefaultRulesFromCLS().onSuccess { result ->
            ApplicationManager.getApplication().invokeLater {
                // Guard against race condition - only process if not already loaded
                if (defaultRulesLoaded) return@invokeLater

                // Clearing first means the list holds exactly one load's worth of entries.
                defaultRules.clear()
                // A null result or a missing list adds nothing here, leaving only the client-side
                // rules added below.
                result?.defaultRules?.forEach { rule ->
                    defaultRules.add(
                        EditFileRule(
                            pattern = rule.pattern,
                            autoApprove = rule.isAutoApprove,
                            description = rule.description ?: "",
                            isDefault = true
                        )
                    )
                }

                // Add client-side default rules that are not in CLI
                val cliPatterns = defaultRules.map { it.pattern }.toSet()
                DEFAULT_EDIT_SAFETY_RULES.forEach { clientRule ->
                    if (!cliPatterns.contains(clientRule.pattern)) {
                        defaultRules.add(
                            EditFileRule(
                                pattern = clientRule.pattern,
                                autoApprove = clientRule.isAutoApprove,
                                description = clientRule.description ?: "",
                                isDefault = true
                            )
                        )
                    }
                }

                // Remove any user rules that match default patterns
                val defaultPatterns = defaultRules.map { it.pattern }.toSet()
                // apply saves defaults into state, and the filter in reset drops CLS defaults only
                // once they are loaded. This exact, case-sensitive match also drops CLS defaults
                // reloaded from state as user rules before that.
                userRules.removeAll { defaultPatterns.contains(it.pattern) }

                // Set before sorting and refreshing so any callback queued after this one returns
                // at its guard.
                defaultRulesLoaded = true
                sortRules()
                (table?.model as? EditAutoApproveTableModel)?.fireTableDataChanged()
            }
        }.onError { _ ->
            // Fallback to client-side defaults if CLS is unavailable
            ApplicationManager.getApplication().invokeLater {
                // Guard against race condition
                if (defaultRulesLoaded) return@invokeLater

                // Fallback path: same steps as the success path, but the defaults come only from
                // the client-side list.
                defaultRules.clear()
                defaultRules.addAll(DEFAULT_EDIT_SAFETY_RULES.map { rule ->
                    EditFileRule(
                        pattern = rule.pattern,
                        autoApprove = rule.isAutoApprove,
                        description = rule.description ?: "",
                        isDefault = true
                    )
                })

                // Remove any user rules that match default patterns
                val defaultPatterns = defaultRules.map { it.pattern }.toSet()
                // Any user rule whose pattern exactly equals a default is dropped, so no pattern
                // shows as both Default and User.
                userRules.removeAll { defaultPatterns.contains(it.pattern) }

                defaultRulesLoaded = true
                sortRules()
                (table?.model as? EditAutoApproveTableModel)?.fireTableDataChanged()
            }
        }
    }

    fun apply(state: CopilotApplicationState) {
        // Save both default and user rules to state
        val userFileRules = userRules.map { FileSafetyRule(it.pattern, it.autoApprove, it.description) }
        // Defaults are saved too; reset filters them back out of the user list when state is
        // reloaded.
        val defaultFileRules = defaultRules.map { FileSafetyRule(it.pattern, it.autoApprove, it.description) }
        // Defaults come first, then user rules, the same order the table shows and isModified
        // builds.
        state.setEditAutoApproveRules(defaultFileRules + userFileRules)
    }

    /**
     * Ordered list equality: the same rules in a different order count as modified.
     */
    fun isModified(state: CopilotApplicationState): Boolean {
        // Compare default and user rules shown in the UI with the non-blank rules in state
        val stateRules = state.getEditAutoApproveRules()
            .filter { rule -> rule.pattern.isNotBlank() }

        val userFileRules = userRules.map { FileSafetyRule(it.pattern, it.autoApprove, it.description ?: "") }
        val defaultFileRules = defaultRules.map { FileSafetyRule(it.pattern, it.autoApprove, it.description ?: "") }
        // If state holds defaults written by apply but the loader has not filled defaultRules yet,
        // this list has only user rules, so the result stays true until the load finishes.
        val uiRules = defaultFileRules + userFileRules

        return uiRules != stateRules
    }

    /**
     * The toolbar's built-in add, remove and reorder actions are disabled and replaced by the
     * custom actions below, all of which change only userRules.
     */
    private fun buildComponent(): JComponent {
        if (table == null) {
            val model = EditAutoApproveTableModel(defaultRules, userRules)
            table = JBTable(model).apply {
                selectionModel.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION
                rowHeight = 28
                autoCreateRowSorter = false
                intercellSpacing = JBUI.emptySize()
                isStriped = true
                autoResizeMode = JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS

                // Registered for String columns only; column 3 reports Boolean, so JTable draws it
                // with its own checkbox renderer and this one covers pattern, description and
                // type.
                setDefaultRenderer(String::class.java, EditFileCellRenderer { viewRow ->
                    val row = convertRowIndexToModel(viewRow)
                    val item = model.getItemAt(row)
                    item.autoApprove to item.isDefault
                })

                // Left-align header text
                tableHeader.defaultRenderer.let { renderer ->
                    if (renderer is DefaultTableCellRenderer) {
                        renderer.horizontalAlignment = SwingConstants.LEFT
                    }
                }

                // Set column widths
                columnModel.getColumn(0).preferredWidth = JBUI.scale(180) // Pattern
                columnModel.getColumn(1).preferredWidth = JBUI.scale(200) // Description
                columnModel.getColumn(2).preferredWidth = JBUI.scale(80)  // Type
                // Type and Auto-Approve get max widths, so extra width goes to the pattern and
                // description columns.
                columnModel.getColumn(2).maxWidth = JBUI.scale(100)
                columnModel.getColumn(3).preferredWidth = JBUI.scale(120) // Auto-Approve
                columnModel.getColumn(3).maxWidth = JBUI.scale(160)
            }
        }

        val tableRef = table!!
        return ToolbarDecorator.createDecorator(tableRef)
            .disableUpDownActions()
            .disableRemoveAction()
            .disableAddAction()
            .addExtraAction(object : AnAction(Text.ADD_TITLE, Text.ADD_PROMPT, AllIcons.General.Add) {
                override fun actionPerformed(e: AnActionEvent) {
                    val dialog = AddRuleDialog()
                    // DialogWrapper keeps OK from closing while doValidate rejects a blank
                    // pattern; the isNotEmpty check below repeats that check after trimming.
                    if (!dialog.showAndGet()) return

                    val newPattern = dialog.getPattern().trim()
                    val newDescription = dialog.getDescription().trim()
                    val autoApprove = dialog.autoApprove

                    if (newPattern.isNotEmpty()) {
                        // Added as a user rule with isDefault false; autoApprove comes from the
                        // dialog, which always reports true.
                        userRules.add(EditFileRule(newPattern, autoApprove, newDescription))
                        sortRules()
                        val tm = tableRef.model as EditAutoApproveTableModel
                        tm.fireTableDataChanged()
                        // Selects the last row of the combined list, which after sorting is the
                        // user rule whose lowercased pattern sorts highest.
                        val last = tm.rowCount - 1
                        if (last >= 0) tableRef.setRowSelectionInterval(last, last)
                    }
                }
            })
            .addExtraAction(object : AnAction(Text.REMOVE_SELECTED, Text.REMOVE_SELECTED, AllIcons.General.Remove) {
                override fun actionPerformed(e: AnActionEvent) {
                    val row = tableRef.selectedRow
                    if (row < 0) return

                    val modelRow = tableRef.convertRowIndexToModel(row)
                    val tm = tableRef.model as EditAutoApproveTableModel
                    val item = tm.getItemAt(modelRow)

                    // Can't remove default rules
                    if (!item.isDefault) {
                        // indexOf matches by data-class equality, so with two identical user rules
                        // the first is removed, and the table shows the same result either way.
                        val userIndex = userRules.indexOf(item)
                        if (userIndex >= 0) {
                            userRules.removeAt(userIndex)
                            tm.fireTableDataChanged()
                            val newSize = tm.rowCount
                            if (newSize > 0) {
                                // Keeps the selection at the same position, clamped to the new
                                // end: removing model row 4 of 5 rows leaves 4 rows and selects
                                // row 3.
                                val selectRow = minOf(modelRow, newSize - 1)
                                tableRef.setRowSelectionInterval(selectRow, selectRow)
                            }
                        }
                    }
                }

                // Enables Remove only for a valid, non-default selected row; the rowCount check
                // covers a selection left over after the lists shrank.
                override fun update(e: AnActionEvent) {
                    val tm = tableRef.model as? EditAutoApproveTableModel ?: run {
                        e.presentation.isEnabled = false
                        return
                    }
                    val row = tableRef.selectedRow
                    if (row < 0) {
                        e.presentation.isEnabled = false
                        return
                    }

                    val modelRow = tableRef.convertRowIndexToModel(row)
                    if (modelRow >= tm.rowCount) {
                        e.presentation.isEnabled = false
                        return
                    }

                    val item = tm.getItemAt(modelRow)
                    // Disable if selected row is a default rule
                    e.presentation.isEnabled = !item.isDefault
                }
            })
            .addExtraAction(object : AnAction(Text.RESET_DEFAULTS, Text.RESET_DEFAULTS, AllIcons.General.Reset) {
                override fun actionPerformed(e: AnActionEvent) {
                    userRules.clear()
                    // defaultUserRules returns an empty list, so this leaves only the default
                    // rules in the table.
                    userRules.addAll(defaultUserRules())
                    sortRules()
                    val tm = tableRef.model as EditAutoApproveTableModel
                    tm.fireTableDataChanged()
                    // Row 0 is the first default rule when any defaults exist.
                    if (tm.rowCount > 0) tableRef.setRowSelectionInterval(0, 0)
                }
            })
            .createPanel()
    }

    private fun defaultUserRules(): List<EditFileRule> {
        // No hardcoded user defaults
        return emptyList()
    }

    /**
     * Lowercasing gives case-insensitive order, so "B.txt" sorts after "a.txt". Each list is
     * sorted on its own, so defaults stay above user rules.
     */
    private fun sortRules() {
        defaultRules.sortBy { it.pattern.lowercase() }
        userRules.sortBy { it.pattern.lowercase() }
    }

    /**
     * Check if a pattern is a default rule
     */
    private fun isDefaultRule(pattern: String): Boolean {
        // Checks the client-side list and the CLS defaults loaded so far, which may not have
        // arrived when reset first runs.
        return DEFAULT_EDIT_SAFETY_RULES.any { it.pattern == pattern } || defaultRules.any { it.pattern == pattern }
    }

    /**
     * Text constants
     */
    object Text {
        const val ADD_TITLE = "Add Pattern"
        const val ADD_PROMPT = "Enter a file pattern or regex"
        const val RESET_DEFAULTS = "Reset to Defaults"
        const val REMOVE_SELECTED = "Remove Selected"
    }

    /**
     * Table model for Edit Auto-Approve rules.
     */
    private class EditAutoApproveTableModel(
        private val defaultRules: MutableList<EditFileRule>,
        private val userRules: MutableList<EditFileRule>
    ) : AbstractTableModel() {

        /**
         * These column indexes are the ones getValueAt, setValueAt, isCellEditable and the width
         * settings in buildComponent rely on.
         */
        private val columnNames = arrayOf("Pattern", "Description", "Type", "Auto-Approve")

        /**
         * Recomputed as a new list on every access, so rows always reflect the current contents of
         * both lists.
         */
        private val allRules: List<EditFileRule>
            get() = defaultRules + userRules

        /**
         * Rows below defaultRules.size are defaults. With 3 defaults and 2 user rules, row 4 is
         * userRules[1].
         */
        fun getItemAt(row: Int): EditFileRule = allRules[row]

        override fun getRowCount() = allRules.size

        override fun getColumnCount() = columnNames.size

        override fun getColumnName(column: Int) = columnNames[column]

        override fun getColumnClass(columnIndex: Int): Class<*> = when (columnIndex) {
            0 -> String::class.java      // Pattern
            1 -> String::class.java      // Description
            2 -> String::class.java      // Type
            3 -> Boolean::class.javaObjectType // Auto-Approve
            else -> Any::class.java
        }

        /**
         * Type (column 2) is derived from isDefault and is never editable, even for user rules.
         */
        override fun isCellEditable(row: Int, column: Int): Boolean {
            val item = getItemAt(row)
            // Default rules: no editing
            if (item.isDefault) return false
            // User rules: editing allowed for Pattern (0), Description (1), and Auto-Approve (3)
            return column == 0 || column == 1 || column == 3
        }

        override fun getValueAt(row: Int, column: Int): Any {
            val item = allRules[row]
            return when (column) {
                0 -> item.pattern
                1 -> item.description
                2 -> if (item.isDefault) "Default" else "User"
                3 -> item.autoApprove
                else -> ""
            }
        }

        override fun setValueAt(value: Any?, row: Int, column: Int) {
            val item = getItemAt(row)
            // Repeats the isCellEditable rule, so default rules never change even if this is
            // called directly.
            if (item.isDefault) return

            when (column) {
                // A null or non-String value is stored as an empty pattern, and whitespace-only
                // text also ends up empty after trimming.
                0 -> item.pattern = (value as? String)?.trim() ?: ""
                1 -> item.description = (value as? String)?.trim() ?: ""
                // Any non-Boolean value turns auto-approve off.
                3 -> item.autoApprove = (value as? Boolean) ?: false
                else -> return
            }

            // Re-sorting after an edit moves a renamed pattern to its sorted place, so the edited
            // rule may then sit at a different row.
            userRules.sortBy { it.pattern.lowercase() }
            fireTableDataChanged()
        }
    }

    /**
     * Cell renderer for Edit Auto-Approve rules.
     * Default rules are grayed out, disabled rules are also grayed.
     */
    private class EditFileCellRenderer(
        private val getItemInfo: (Int) -> Pair<Boolean, Boolean> // Returns (autoApproved, isDefault)
    ) : DefaultTableCellRenderer() {

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            // DefaultTableCellRenderer returns itself here, so the foreground, font, alignment and
            // border set below apply to the returned component.
            val c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column)

            // The lambda passed in from buildComponent converts this view row to a model row
            // before looking up the rule.
            val (autoApproved, isDefault) = getItemInfo(row)

            // Gray out default rules
            if (isDefault) {
                // Gray is applied only to unselected rows; default rules and user rules with
                // auto-approve off look the same.
                foreground = if (!isSelected) JBColor.GRAY else null
                font = font.deriveFont(Font.PLAIN)
            } else if (!autoApproved) {
                // Gray text for disabled user rules
                foreground = if (!isSelected) JBColor.GRAY else null
                font = font.deriveFont(Font.PLAIN)
            } else {
                foreground = null
                font = font.deriveFont(Font.PLAIN)
            }

            // Left-align all cells
            horizontalAlignment = SwingConstants.LEFT

            // Adds 8 units of horizontal padding on each side of the cell text.
            border = JBUI.Borders.empty(0, 8)
            return c
        }
    }

    /**
     * Internal data class for file rules.
     */
    private data class EditFileRule(
        var pattern: String,
        var autoApprove: Boolean,
        var description: String = "",
        val isDefault: Boolean = false
    )

    /**
     * Dialog for adding a new file safety rule.
     */
    private class AddRuleDialog : DialogWrapper(null) {
        /**
         * These fields are never placed in the panel; they take the documents of the panel's text
         * fields, so their text follows what the user types there.
         */
        private val patternField = JBTextField()
        private val descriptionField = JBTextField()

        init {
            title = "Add File Safety Rule"
            init()
        }

        override fun createCenterPanel(): JComponent? {
            return panel {
                row {
                    label("Add File Safety Rule").apply {
                        component.font = component.font.deriveFont(java.awt.Font.BOLD)
                        align(AlignX.CENTER)
                    }
                }
                row(JBLabel("<html>Pattern: <span style='color: red;'>*</span></html>")) {
                    val field = textField()
                        .align(AlignX.FILL)
                        .component
                    // Sharing the document is what lets getPattern read the visible field's text.
                    patternField.document = field.document
                    patternField.font = field.font
                    field.emptyText.text = "e.g., **/*.config, **/.env"
                    field.toolTipText = "File pattern to match (required)"
                }
                row(JBLabel("Description:")) {
                    val field = textField()
                        .align(AlignX.FILL)
                        .component
                    descriptionField.document = field.document
                    descriptionField.font = field.font
                    field.emptyText.text = "Brief description of the rule"
                    field.toolTipText = "Optional description for this rule"
                }
            }
        }

        override fun getPreferredFocusedComponent(): JComponent? = patternField

        fun getPattern(): String = patternField.text ?: ""

        fun getDescription(): String = descriptionField.text ?: ""

        /**
         * Fixed value with no control in the dialog, so every rule added through it is
         * auto-approved.
         */
        val autoApprove: Boolean = true // Always true

        /**
         * DialogWrapper calls this while the dialog is open, and a non-null result keeps OK from
         * closing it.
         */
        override fun doValidate(): ValidationInfo? {
            val pattern = getPattern().trim()
            if (pattern.isEmpty()) {
                return ValidationInfo("Pattern cannot be empty", patternField)
            }
            return null
        }
    }
}

/**
 * Built once when this file's top-level properties initialize, by copying the state's built-in
 * defaults into FileSafetyRule values. It serves as the fallback default list and as the filter
 * reset uses on saved rules.
 */
val DEFAULT_EDIT_SAFETY_RULES: List<FileSafetyRule> = CopilotApplicationState.DEFAULT_EDIT_AUTO_APPROVE_RULES.map {
    FileSafetyRule(
        it.pattern,
        it.isAutoApprove,
        it.description
    )
}
