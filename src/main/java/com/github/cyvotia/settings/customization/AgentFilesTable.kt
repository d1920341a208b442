/*
 * Builds the settings table of agent customization files, with columns for name, path and actions;
 * the actions column is painted as edit and delete icons. The table model holds the paths
 * enumerated at construction and re-enumerates only after a delete. Clicks in the actions column
 * are routed by their horizontal offset within the cell. One offset range opens the file in an
 * editor after closing the settings dialog, and while that file stays open, chat modes refresh on
 * each content change. The other range deletes the file after confirmation, then refreshes the
 * VFS, the table and the chat modes.
 */
package com.github.cyvotia.settings.customization

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.chatMode.ChatModeService
import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFileService
import com.intellij.icons.AllIcons
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.options.newEditor.SettingsDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Font
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.BoxLayout
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.TableCellRenderer

class AgentFilesTable {

    private val tableModel: AgentFilesTableModel
    private val table: JBTable
    private val scrollPane: JBScrollPane

    init {
        // Snapshot taken once, so agent files created later do not appear until a delete triggers
        // tableModel.refresh().
        val agentFiles = CustomizationFileService.getInstance().enumerate(CustomizationFile.agent).toList()
        tableModel = AgentFilesTableModel(agentFiles)
        table = JBTable(tableModel)
        setupTableAppearance()
        setupTableColumns()
        setupMouseListeners()
        scrollPane = JBScrollPane(table).apply {
            preferredSize = Dimension(650, 150)
        }
    }

    fun getComponent(): JBScrollPane = scrollPane

    private fun setupTableAppearance() {
        table.setShowGrid(true)
        table.rowHeight = 30
        table.intercellSpacing = Dimension(1, 1) // Small gaps between cells
    }

    @Suppress("MagicNumber")
    private fun setupTableColumns() {
        table.columnModel.apply {
            // Reusable renderers to avoid creating multiple instances
            val leftAlignedCellRenderer = DefaultTableCellRenderer().apply {
                horizontalAlignment = SwingConstants.LEFT
                border = JBUI.Borders.empty(0, 5)
            }

            val leftAlignedHeaderRenderer = DefaultTableCellRenderer().apply {
                horizontalAlignment = SwingConstants.LEFT
                font = font.deriveFont(Font.BOLD)
                border = JBUI.Borders.empty(0, 5)
            }

            // Agent Name column
            getColumn(0).apply {
                preferredWidth = 150
                headerRenderer = leftAlignedHeaderRenderer
                cellRenderer = leftAlignedCellRenderer
            }

            // Path column
            getColumn(1).apply {
                preferredWidth = 350
                headerRenderer = leftAlignedHeaderRenderer
                cellRenderer = leftAlignedCellRenderer
            }

            // Actions column
            getColumn(2).apply {
                preferredWidth = 100
                // Capping the width keeps the actions cell close to the two click regions tested
                // in mouseClicked.
                maxWidth = 100
                headerRenderer = leftAlignedHeaderRenderer
                cellRenderer = ActionButtonsRenderer()
            }
        }
    }

    @Suppress("MagicNumber")
    private fun setupMouseListeners() {
        val mouseAdapter = object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                val row = table.rowAtPoint(e.point)
                val col = table.columnAtPoint(e.point)

                // rowAtPoint returns -1 below the last row, so row >= 0 ignores clicks on empty
                // table area.
                if (row >= 0 && col == 2) { // Actions column
                    val file = tableModel.getFileAt(row)
                    val cellRect = table.getCellRect(row, col, false)
                    // x is the offset from the cell's left edge. Example: a click 30 px in gives x
                    // = 30, which falls in the delete range (26 to 51); offsets of 52 or more do
                    // nothing. These thresholds must stay in step with the label widths in
                    // ActionButtonsRenderer.
                    val x = e.x - cellRect.x

                    when {
                        x < 26 -> // Edit button region
                            openAgentFile(currentProject() ?: return, file)
                        x < 52 -> // Delete button region
                            deleteAgentFile(currentProject() ?: return, file)
                    }
                }
            }

            override fun mouseMoved(e: MouseEvent) {
                updateCursor(e)
            }
        }

        table.addMouseListener(mouseAdapter)
        table.addMouseMotionListener(mouseAdapter)
    }

    /**
     * Prefers the project from the table's data context, skipping the default project, then falls
     * back to the first open project; null when none is open.
     */
    private fun currentProject(): Project? =
        CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(table))?.takeIf { !it.isDefault }
            ?: ProjectManager.getInstance().openProjects.firstOrNull()

    private fun updateCursor(e: MouseEvent) {
        val row = table.rowAtPoint(e.point)
        val col = table.columnAtPoint(e.point)

        // The hand cursor covers the whole actions cell, including the area past both icons, where
        // clicks are ignored.
        table.cursor = if (row >= 0 && col == 2) {
            Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        } else {
            Cursor.getDefaultCursor()
        }
    }

    private fun openAgentFile(project: Project, file: Path) {
        // Refreshes the VFS so a file written outside the IDE is found; if it cannot be resolved,
        // nothing is opened or subscribed.
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(file) ?: return
        // The connection has no parent disposable and stays active until the fileClosed handler
        // below disconnects it.
        val connection = project.messageBus.connect()
        
        // Subscribed before the editor opens, so every save of this exact file refreshes chat
        // modes; changes to other files are ignored.
        connection.subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun after(events: MutableList<out VFileEvent>) {
                events.forEach { event ->
                    if (event is VFileContentChangeEvent && event.file == virtualFile) {
                        project.service<ChatModeService>().refreshChatModes()
                    }
                }
            }
        })
        
        // Closing the settings dialog first lets the opened editor be seen; if focus is not in a
        // settings dialog, this step is skipped.
        SettingsDialog.findInstanceFromFocus()?.close(0)
        FileEditorManager.getInstance(project).openFile(virtualFile, true)
        
        // Disconnecting on close drops both subscriptions at once; if the file is never closed,
        // the listeners stay registered.
        connection.subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
            override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
                if (file == virtualFile) {
                    connection.disconnect()
                }
            }
        })
    }

    private fun deleteAgentFile(project: Project, file: Path) {
        val result = Messages.showYesNoDialog(
            "Are you sure you want to delete '${file.fileName}'?",
            "Confirm Delete",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            try {
                val vfs = LocalFileSystem.getInstance()
                // Look up the file in the VFS before it is removed from disk
                val virtualFile = vfs.refreshAndFindFileByNioFile(file)
                Files.delete(file)
                // A synchronous, non-recursive refresh lets the VFS notice that this entry no
                // longer exists on disk.
                virtualFile?.refresh(false, false)
                
                // Now refresh the parent directory to update the VFS
                vfs.refreshAndFindFileByNioFile(file.parent)?.refresh(false, true)
                // The table is re-enumerated only after a successful delete; chat modes are
                // refreshed next so they drop the deleted agent.
                tableModel.refresh()
                project.service<ChatModeService>().refreshChatModes()
            } catch (e: Exception) {
                Messages.showErrorDialog("Failed to delete file: ${e.message}", "Delete Error")
            }
        }
    }

    private class AgentFilesTableModel(initialFiles: List<Path>) : AbstractTableModel() {
        /**
         * A mutable copy that refresh() replaces wholesale rather than updating in place.
         */
        private var files = initialFiles.toMutableList()
        private val columnNames = arrayOf("Agent Name", "Path", "Actions")

        fun refresh() {
            files = CustomizationFileService.getInstance()
                .enumerate(CustomizationFile.agent).toMutableList()
            fireTableDataChanged()
        }

        /**
         * Throws for an out-of-range row, so callers must pass an index from rowAtPoint that has
         * been checked to be non-negative.
         */
        fun getFileAt(row: Int): Path = files[row]

        override fun getRowCount(): Int = files.size

        override fun getColumnCount(): Int = 3

        override fun getColumnName(column: Int): String = columnNames[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            return when (columnIndex) {
                // Example: "review.agent.md" shows as "review"; a name without that suffix is
                // shown unchanged.
                0 -> files[rowIndex].fileName.toString().removeSuffix(".agent.md") // Agent Name without extension
                1 -> files[rowIndex].toString() // Full path
                // The renderer ignores this value, so the empty string only fills the cell.
                2 -> "" // Actions column placeholder
                else -> ""
            }
        }

        /**
         * Read-only cells keep clicks from starting an editor, so the mouse listener alone handles
         * them.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false
    }

    /**
     * One instance paints every actions cell; its labels are only drawn and never receive clicks,
     * which reach the table's mouse listener instead.
     */
    private class ActionButtonsRenderer : JPanel(), TableCellRenderer {
        private val editButton: JBLabel
        private val deleteButton: JBLabel

        init {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            isOpaque = true

            editButton = JBLabel(AllIcons.Actions.Edit).apply {
                toolTipText = "Open file in editor"
                border = JBUI.Borders.empty(0, 5)
            }

            deleteButton = JBLabel(CopilotIcons.Delete).apply {
                toolTipText = "Delete this file"
                border = JBUI.Borders.empty(0, 5)
            }

            add(editButton)
            add(deleteButton)
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int
        ): Component {
            // Only the background follows the selection; both icons look the same in every row.
            background = if (isSelected) {
                table.selectionBackground
            } else {
                table.background
            }
            return this
        }
    }
}
