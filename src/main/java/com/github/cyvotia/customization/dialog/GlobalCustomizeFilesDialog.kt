/*
 * A modal dialog lists the files in the directory at copilotConfigPath whose names end with the
 * descriptor's file extension, and lets the user create, open or delete them. Construction reads
 * the directory into a one-column table model. The toolbar's add, edit and remove buttons call
 * createNewInstructionFile, openFile and deleteFile on the selected row. Creating or deleting a
 * file rebuilds the list by reading the directory again rather than editing model rows. Opening or
 * creating a file closes the dialog and opens the file in the given project, or in the first open
 * project when none was given.
 */
package com.github.cyvotia.customization.dialog

import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.util.copilotConfigPath
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.EditableModel
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension
import java.nio.file.Files
import java.nio.file.Path
import java.awt.event.ActionEvent

import javax.swing.Action
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.name
import kotlin.io.path.writeText

class GlobalCustomizeFilesDialog(
    private val project: Project?,
    private val fileType: CustomizationFile
) : DialogWrapper(project) {

    private val tableModel = CustomFilesTableModel()
    private val table = JBTable(tableModel)
    /**
     * The dialog requires fileType to carry a customizationDescriptor, since the !! throws while
     * the dialog is being constructed otherwise.
     */
    private val pathDescriptor = fileType.customizationDescriptor!!
    private val fileExtension = pathDescriptor.fileExtension
    /**
     * Any other file type falls back to "Files", so its title reads "Global Files".
     */
    private val dialogTitle = when (fileType) {
        CustomizationFile.globalCustomInstruction -> "Instruction Files"
        CustomizationFile.globalPrompt -> "Prompt Files"
        else -> "Files"
    }

    /**
     * title and size are set before init() builds the content through createCenterPanel, and
     * loadFiles runs last to fill the model behind the already built table.
     */
    init {
        title = "Global $dialogTitle"
        setSize(700, 500)
        init()
        loadFiles()
    }

    override fun createCenterPanel(): JComponent {
        val panel = JPanel(BorderLayout())
        panel.preferredSize = Dimension(700, 500)
        
        // Top panel (currently empty)
        val topPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(0, 0, 10, 0)
        }
        
        
        panel.add(topPanel, BorderLayout.NORTH)
        
        // Center panel with toolbar and table
        setupTable()
        val tablePanel = createTableWithToolbar()
        panel.add(tablePanel, BorderLayout.CENTER)
        
        return panel
    }

    private fun setupTable() {
        table.setShowGrid(false)
        table.rowHeight = 25
        
        // Single row selection
        table.selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        
        // Align the column to the left
        val leftRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        // Column 0 is the only column, because the model reports exactly one column name.
        table.columnModel.getColumn(0).cellRenderer = leftRenderer
        
        // Header alignment
        val headerRenderer = DefaultTableCellRenderer().apply {
            horizontalAlignment = SwingConstants.LEFT
        }
        table.tableHeader.defaultRenderer = headerRenderer
    }

    private fun createTableWithToolbar(): JComponent {
        // Edit and remove use selectedRow directly as a model index, and the updaters enable those
        // two buttons only while a row is selected; add is always enabled.
        val decorator = ToolbarDecorator.createDecorator(table)
            .setAddAction { createNewInstructionFile() }
            .setEditAction { 
                val selectedRow = table.selectedRow
                if (selectedRow >= 0) {
                    val file = tableModel.getFileAt(selectedRow)
                    openFile(file)
                }
            }
            .setRemoveAction { 
                val selectedRow = table.selectedRow
                if (selectedRow >= 0) {
                    val file = tableModel.getFileAt(selectedRow)
                    deleteFile(file)
                }
            }
            .setEditActionUpdater { table.selectedRow >= 0 }
            .setRemoveActionUpdater { table.selectedRow >= 0 }
            .disableUpDownActions()
            
        return decorator.createPanel()
    }

    /**
     * Files.list reads only the directory's direct entries, unsorted and in listing order. With an
     * extension of ".x", "a.x" is kept and "a.xy" is dropped. A missing directory yields an empty
     * table, and use closes the stream even when listing fails.
     */
    private fun loadFiles() {
        val configPath = copilotConfigPath
        val files = mutableListOf<Path>()
        
        if (configPath.exists()) {
            try {
                Files.list(configPath).use { stream ->
                    files.addAll(stream
                        .filter { it.name.endsWith(fileExtension) }
                        .toList())
                }
            } catch (e: Exception) {
                // An unreadable directory leaves the list empty
            }
        }
        
        tableModel.setFiles(files)
    }

    private fun createNewInstructionFile() {
        // Without any project to open the file in, the method returns before asking for a name.
        val currentProject = project ?: ProjectManager.getInstance().openProjects.firstOrNull() ?: return
        
        val fileName = Messages.showInputDialog(
            contentPanel,
            pathDescriptor.dialogMessage,
            pathDescriptor.dialogTitle,
            Messages.getQuestionIcon(),
            "",
            null
        )

        // Cancel returns null and an empty or whitespace-only entry is blank, so both end here
        // without creating anything.
        if (fileName.isNullOrBlank()) return

        // Each character outside letters, digits, dot, underscore and hyphen becomes one
        // underscore, so "my notes/v2" becomes "my_notes_v2", and the extension is appended
        // afterwards.
        val sanitizedFileName = sanitizeFileName(fileName)
        val configPath = copilotConfigPath
        val newFile = configPath.resolve("$sanitizedFileName$fileExtension")

        // The duplicate check uses the sanitized name, so "a b" is refused once "a_b" exists.
        if (newFile.exists()) {
            Messages.showWarningDialog(
                contentPanel,
                "File '$sanitizedFileName$fileExtension' already exists.",
                "File Exists"
            )
            return
        }

        try {
            if (!configPath.exists()) {
                configPath.createDirectories()
            }
            
            // writeText would overwrite an existing file, which the check above prevents; the list
            // is reloaded right after so the new file shows up.
            newFile.writeText(fileType.defaultContent)
            loadFiles() // Refresh the list
            
            // Open the new file
            val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(newFile)
            virtualFile?.let { 
                close(OK_EXIT_CODE)
                FileEditorManager.getInstance(currentProject).openFile(it, true)
            }
        } catch (e: Exception) {
            Messages.showErrorDialog(
                contentPanel,
                "Failed to create file: ${e.message}",
                "Create Error"
            )
        }
    }

    /**
     * Non-ASCII letters are replaced too, because the allowed set covers ASCII only.
     */
    private fun sanitizeFileName(fileName: String): String {
        // Replace invalid characters with underscores
        return fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    private fun openFile(filePath: Path) {
        val currentProject = project ?: ProjectManager.getInstance().openProjects.firstOrNull() ?: return
        
        // The dialog closes even when the file cannot be found afterwards. With no project at all,
        // the method returns above and the dialog stays open.
        close(OK_EXIT_CODE) // Close the dialog first
        
        val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(filePath)
        virtualFile?.let { 
            FileEditorManager.getInstance(currentProject).openFile(it, true)
        }
    }

    private fun deleteFile(filePath: Path) {
        // Only an explicit Yes deletes. Files.delete throws if the file has vanished since
        // loading, and that case is reported in the error dialog.
        val result = Messages.showYesNoDialog(
            contentPanel,
            "Are you sure you want to delete '${filePath.name}'?",
            "Confirm Delete",
            Messages.getQuestionIcon()
        )
        
        if (result == Messages.YES) {
            try {
                Files.delete(filePath)
                loadFiles() // Refresh the list
            } catch (e: Exception) {
                Messages.showErrorDialog(
                    contentPanel,
                    "Failed to delete file: ${e.message}",
                    "Delete Error"
                )
            }
        }
    }

    /**
     * Only one button is shown, and it is the action returned by getOKAction.
     */
    override fun createActions(): Array<Action> {
        return arrayOf(okAction)
    }

    override fun getOKAction(): Action {
        // A new action labelled Close is built on each call, and it closes the dialog with the OK
        // exit code.
        return object : DialogWrapperAction("Close") {
            override fun doAction(e: ActionEvent) {
                close(OK_EXIT_CODE)
            }
        }
    }

    /**
     * Rows are the paths from the last setFiles call, and only their file names are displayed.
     */
    private class CustomFilesTableModel : AbstractTableModel(), EditableModel {
        private val columnNames = arrayOf("File Name")
        private val files = mutableListOf<Path>()

        /**
         * The whole list is replaced and the table is told every row changed, since loadFiles
         * always supplies a complete fresh listing.
         */
        fun setFiles(newFiles: List<Path>) {
            files.clear()
            files.addAll(newFiles)
            fireTableDataChanged()
        }

        fun getFileAt(row: Int): Path = files[row]

        override fun getRowCount(): Int = files.size
        override fun getColumnCount(): Int = columnNames.size
        override fun getColumnName(column: Int): String = columnNames[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            return when (columnIndex) {
                0 -> files[rowIndex].name
                else -> ""
            }
        }

        /**
         * No cell is editable, because the edit button opens the file in the editor instead.
         */
        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        override fun addRow() {
            // This will not be used in our dialog
        }

        override fun removeRow(index: Int) {
            // Indices outside the list are ignored rather than throwing.
            if (index >= 0 && index < files.size) {
                files.removeAt(index)
                fireTableRowsDeleted(index, index)
            }
        }

        override fun exchangeRows(oldIndex: Int, newIndex: Int) {
            // Not implemented for our use case
        }

        /**
         * This agrees with disableUpDownActions, so rows are never reordered.
         */
        override fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean = false
    }
}
