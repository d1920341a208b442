package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModel
import javax.swing.Icon
import javax.swing.table.AbstractTableModel

/**
 * Row 0 is a synthetic Select All row, so model i sits at row i + 1.
 */
class BYOKTableModel(private val dialog: BYOKManageModelsDialog) : AbstractTableModel() {
    private val models = mutableListOf<BYOKModel>()
    private var selectAllState = false

    /**
     * With three models this gives 4 rows. An empty list gives 0 rows and no Select All row.
     */
    override fun getRowCount(): Int = if (models.isEmpty()) 0 else models.size + 1
    override fun getColumnCount(): Int = 2

    override fun getColumnClass(column: Int): Class<*> = when (column) {
        0 -> Boolean::class.java
        1 -> Icon::class.java
        else -> Any::class.java
    }

    /**
     * Only the checkbox column is editable.
     */
    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = columnIndex == 0

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        if (rowIndex == 0) {
            // Select All row
            return when (columnIndex) {
                0 -> selectAllState
                1 -> null // No icon for select all row
                else -> ""
            }
        }

        val modelIndex = rowIndex - 1
        // Out-of-range rows render as an empty string.
        if (modelIndex >= models.size) return ""

        val model = models[modelIndex]
        return when (columnIndex) {
            0 -> model.isRegistered
            1 -> {
                // Delete icon - only set for custom models
                if (model.isCustomModel) CopilotIcons.Delete else null
            }
            else -> ""
        }
    }

    override fun setValueAt(value: Any, rowIndex: Int, columnIndex: Int) {
        // Values that are not Boolean, or that target another column, are ignored.
        if (columnIndex == 0 && value is Boolean) {
            if (rowIndex == 0) {
                // Select All row
                selectAllState = value
                // Update all models based on select all state
                updateAllModelSelection(value)
                // Every row may change, so the whole table is refreshed.
                fireTableDataChanged()
            } else {
                val modelIndex = rowIndex - 1
                if (modelIndex < 0 || modelIndex >= models.size) return

                val model = models[modelIndex]
                // The change is queued as a pending command and mirrored in the dialog and in the
                // local list. It is not applied immediately.
                val updatedModel = model.copy(isRegistered = value)

                // Add to pending commands instead of immediately applying
                dialog.addPendingCommand(model.providerName, updatedModel)

                // For UI display purposes, immediately reflect the checkbox change
                dialog.updateBYOKModels(model.providerName, model.modelId, value)

                models[modelIndex] = model.copy(isRegistered = value)
                // Only this cell is repainted here; the Select All state is recomputed next.
                fireTableCellUpdated(rowIndex, columnIndex)

                // Update select all state based on all models
                updateSelectAllState()
                fireTableCellUpdated(0, 0)
            }
        }
    }

    fun setModels(newModels: List<BYOKModel>) {
        models.clear()
        models.addAll(newModels)
        // Update select all state based on new models
        updateSelectAllState()
        fireTableDataChanged()
    }

    fun getModelAt(rowIndex: Int): BYOKModel {
        // Callers must pass model rows only.
        if (rowIndex == 0) throw IndexOutOfBoundsException("Row 0 is the select all row, not a model row")
        val modelIndex = rowIndex - 1
        return models[modelIndex]
    }

    /**
     * Every model gets a pending command, including ones whose state is unchanged.
     */
    private fun updateAllModelSelection(selected: Boolean) {
        // Add pending commands for all models and update their local registration status
        models.forEachIndexed { index, model ->
            val updatedModel = model.copy(isRegistered = selected)
            
            // Add to pending commands
            dialog.addPendingCommand(model.providerName, updatedModel)
            
            // Update the local model list
            models[index] = model.copy(isRegistered = selected)
            
        }
    }

    private fun updateSelectAllState() {
        // Check if all models are selected
        selectAllState = models.isNotEmpty() && models.all { it.isRegistered }
    }
}
