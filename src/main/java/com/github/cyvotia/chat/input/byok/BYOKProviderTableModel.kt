/*
 * Backs a read-only provider table with three columns. Column 0 shows the provider name with a
 * count of its registered models. Columns 1 and 2 show settings and delete icons, but only on the
 * hovered row of an OpenAI-compatible provider that has a stored key. Callers load rows with
 * setProviders, pass mouse movement through setHoveredRow and clearHover, and call refreshCounts
 * or refreshSettingsIcon so the table rereads its cells. Nothing is cached: each cell read queries
 * BYOKModelService again.
 */
package com.github.cyvotia.chat.input.byok

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.agent.rpc.command.byok.BYOKModelService
import com.intellij.icons.AllIcons
import javax.swing.Icon
import javax.swing.table.AbstractTableModel

class BYOKProviderTableModel : AbstractTableModel() {
    private val providers = mutableListOf<BYOKProvider>()
    /**
     * A value of -1 means no row is hovered, so every icon cell is null.
     */
    private var hoveredRow = -1

    override fun getRowCount(): Int = providers.size

    override fun getColumnCount(): Int = 3

    /**
     * Every column has an empty header.
     */
    override fun getColumnName(column: Int): String = ""

    override fun getColumnClass(column: Int): Class<*> = when (column) {
        0 -> String::class.java
        1 -> Icon::class.java
        2 -> Icon::class.java
        else -> Any::class.java
    }

    override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

    override fun getValueAt(rowIndex: Int, columnIndex: Int): Any? {
        val provider = providers[rowIndex]
        return when (columnIndex) {
            0 -> {
                // Model count
                val count = try {
                    val modelService = BYOKModelService()
                    val allModels = modelService.getBYOKModels()
                    allModels.count { it.providerName == provider.name && it.isRegistered }
                } catch (_: Exception) {
                    0
                }
                if (count > 0) "<html>${provider.name} <span style='font-size:smaller;color:gray'>($count)</span></html>" else provider.name
            }

            1 -> {
                // Settings icon - only show for OpenAI-compatible providers with API keys and when hovered
                if (BYOKProvider.isOpenAICompatible(provider.name) && hasApiKeys(provider.name) && hoveredRow == rowIndex) {
                    AllIcons.General.Settings
                } else {
                    null
                }
            }

            2 -> {
                // Delete icon - only show for OpenAI-compatible providers with API keys and when hovered
                if (BYOKProvider.isOpenAICompatible(provider.name) && hasApiKeys(provider.name) && hoveredRow == rowIndex) {
                    CopilotIcons.Delete
                } else {
                    null
                }
            }

            else -> ""
        }
    }

    /**
     * Returns true if any stored key entry has this provider name. A lookup failure counts as no
     * key, which hides both icons.
     */
    private fun hasApiKeys(providerName: String): Boolean {
        return try {
            val modelService = BYOKModelService()
            val apiKeys = modelService.getBYOKApiKeys()
            apiKeys.any { it.providerName == providerName }
        } catch (_: Exception) {
            false
        }
    }

    fun setProviders(newProviders: List<BYOKProvider>) {
        providers.clear()
        providers.addAll(newProviders)
        fireTableDataChanged()
    }

    fun getProviderAt(rowIndex: Int): BYOKProvider = providers[rowIndex]

    /**
     * An unknown name is ignored. Only column 1 of the first matching row is repainted.
     */
    fun refreshSettingsIcon(providerName: String) {
        val openAIIndex = providers.indexOfFirst { it.name == providerName }
        if (openAIIndex >= 0) {
            fireTableCellUpdated(openAIIndex, 1)
        }
    }

    fun setHoveredRow(row: Int) {
        // Setting the same row again does nothing. Moving the hover from row 2 to row 3 repaints
        // row 2, so its icons disappear, and then row 3, so its icons appear.
        if (hoveredRow != row) {
            val oldHoveredRow = hoveredRow
            hoveredRow = row
            // Update the rows that changed
            if (oldHoveredRow >= 0) {
                fireTableRowsUpdated(oldHoveredRow, oldHoveredRow)
            }
            if (hoveredRow >= 0) {
                fireTableRowsUpdated(hoveredRow, hoveredRow)
            }
        }
    }

    fun clearHover() {
        // Passing -1 clears the hover and repaints the previously hovered row.
        setHoveredRow(-1)
    }

    fun refreshCounts() {
        // A full data change makes column 0 recompute its counts from the service for every row.
        fireTableDataChanged()
    }
}
