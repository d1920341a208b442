/*
 * Shows a dialog for managing the workspace folders that hold one kind of customization file, and
 * the matching files found inside them. The left table holds location strings that are read from
 * and written back to the workspace settings. The right table lists files found by walking those
 * folders. Selecting a location narrows the file list, and clearing the selection shows files from
 * all locations. Each add, edit or remove of a location saves the settings, sends a configuration
 * notice through LSPManager and rescans the folders. Files can be created with default content,
 * opened in the editor (which closes the dialog), or deleted from disk.
 */
package com.github.cyvotia.customization.dialog

import com.github.cyvotia.customization.CustomizationFile
import com.github.cyvotia.customization.CustomizationFilePathDescriptor
import com.github.cyvotia.lang.agent.commands.EditorSettings
import com.github.cyvotia.lsp.LSPManager
import com.github.cyvotia.settings.CopilotApplicationSettings
import com.github.cyvotia.settings.CopilotWorkspaceSettings
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.EditableModel
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.event.ActionEvent
import java.nio.file.Files
import java.nio.file.Path

import javax.swing.Action
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.table.AbstractTableModel
import javax.swing.table.DefaultTableCellRenderer

import kotlin.io.path.name
import kotlin.io.path.writeText

/**
 * Construction requires a project with a base path and a fileType whose customizationDescriptor is
 * non-null; otherwise the property initializers below throw.
 */
class WorkspaceCustomizeFilesDialog(
    private val project: Project,
    private val fileType: CustomizationFile
) : DialogWrapper(project) {

    private val locationsTableModel = LocationsTableModel()
    private val locationsTable = JBTable(locationsTableModel)
    private val filesTableModel = FilesTableModel()
    private val filesTable = JBTable(filesTableModel)
    /**
     * Every location string and every displayed file path is resolved against or relativized to
     * this root.
     */
    private val workspaceRoot: Path = Path.of(project.basePath ?: throw IllegalStateException("Project base path is null"))

    /**
     * The not-null assertion throws a NullPointerException during construction if this file type
     * has no descriptor.
     */
    private val pathDescriptor: CustomizationFilePathDescriptor = fileType.customizationDescriptor!!
    /**
     * Matching in scanFilesRecursively is a plain case-sensitive suffix test on the file name, and
     * createNewFile appends the same text to the sanitized name.
     */
    private val fileExtension: String = pathDescriptor.fileExtension

    /**
     * Used both in the window title and as the heading above the files table; types other than the
     * two listed fall back to the generic word.
     */
    private val dialogTitle: String = when (fileType) {
        CustomizationFile.customInstruction -> "Instruction Files"
        CustomizationFile.prompt -> "Prompt Files"
        else -> "Files"
    }

    /**
     * DialogWrapper.init() builds the content through createCenterPanel, so both tables are
     * configured before any data is loaded. The selection listener is attached last, so the
     * initial loads do not trigger it.
     */
    init {
        title = "Workspace $dialogTitle"
        setSize(800, 600)
        init()

        // Load settings
        loadLocations()

        // Load all files initially
        loadAllFiles()

        setupSelectionListener()
    }

    /**
     * The top label row has a fixed height of 50. Both the locations label and the locations table
     * are 350 wide, so each heading sits above its own table.
     */
    override fun createCenterPanel(): JComponent {
        val mainPanel = JPanel(BorderLayout())
        mainPanel.preferredSize = Dimension(800, 600)

        // Create labels panel at the top
        val labelsPanel = JPanel(BorderLayout())
        labelsPanel.preferredSize = Dimension(800, 50)
        labelsPanel.minimumSize = Dimension(800, 50)
        labelsPanel.maximumSize = Dimension(Int.MAX_VALUE, 50)

        // Create locations label with right padding
        val locationsLabelContainer = JPanel(BorderLayout())
        locationsLabelContainer.border = JBUI.Borders.empty(0, 0, 0, 5)
        locationsLabelContainer.preferredSize = Dimension(350, 50)
        // The HTML markup lets one label show a title line plus a smaller grey note on a second
        // line.
        val locationsLabel = JLabel("<html>Custom Locations<br><span style='font-size:90%;color:gray;'>Relative paths are resolved from the root folder(s) of your workspace.</span></html>")
        locationsLabel.verticalAlignment = SwingConstants.TOP
        locationsLabelContainer.add(locationsLabel, BorderLayout.CENTER)

        // Create files label with left padding
        val filesLabelContainer = JPanel(BorderLayout())
        filesLabelContainer.border = JBUI.Borders.empty(0, 5, 0, 0)
        val filesLabel = JLabel("<html>$dialogTitle</html>")
        filesLabel.verticalAlignment = SwingConstants.TOP
        filesLabelContainer.add(filesLabel, BorderLayout.CENTER)

        labelsPanel.add(locationsLabelContainer, BorderLayout.WEST)
        labelsPanel.add(filesLabelContainer, BorderLayout.CENTER)

        // Create tables panel with split layout
        val tablesPanel = JPanel(BorderLayout())

        // Left panel: Locations table with right border for spacing
        val locationsPanel = JPanel(BorderLayout())
        locationsPanel.border = JBUI.Borders.empty(0, 0, 0, 5)
        locationsPanel.preferredSize = Dimension(350, 550)

        // Setup locations table
        setupLocationsTable()
        val locationsTablePanel = createLocationsTableWithToolbar()
        locationsPanel.add(locationsTablePanel, BorderLayout.CENTER)

        // Right panel: Files table with left border for spacing
        val filesPanel = JPanel(BorderLayout())
        filesPanel.border = JBUI.Borders.empty(0, 5, 0, 0)

        // Setup files table
        setupFilesTable()
        val filesTablePanel = createFilesTableWithToolbar()
        filesPanel.add(filesTablePanel, BorderLayout.CENTER)

        tablesPanel.add(locationsPanel, BorderLayout.WEST)
        tablesPanel.add(filesPanel, BorderLayout.CENTER)

        mainPanel.add(labelsPanel, BorderLayout.NORTH)
        mainPanel.add(tablesPanel, BorderLayout.CENTER)

        return mainPanel
    }

    /**
     * Single selection keeps locationsTable.selectedRow pointing at exactly one location, and the
     * selection listener and toolbar actions depend on that. Column 0 is the model's only column.
     */
    private fun setupLocationsTable() {
        locationsTable.setShowGrid(false)
        locationsTable.rowHeight = 25
        locationsTable.selectionModel.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION

        // Left-align the location column
        val leftRenderer = DefaultTableCellRenderer()
        leftRenderer.horizontalAlignment = SwingConstants.LEFT
        locationsTable.columnModel.getColumn(0).cellRenderer = leftRenderer

        // Left-align the header text
        val headerRenderer = DefaultTableCellRenderer()
        headerRenderer.horizontalAlignment = SwingConstants.LEFT
        locationsTable.tableHeader.defaultRenderer = headerRenderer
    }

    /**
     * Single selection means the edit and remove actions always act on one file.
     */
    private fun setupFilesTable() {
        filesTable.setShowGrid(false)
        filesTable.rowHeight = 25
        filesTable.selectionModel.selectionMode = javax.swing.ListSelectionModel.SINGLE_SELECTION

        // Left-align the file path column
        val leftRenderer = DefaultTableCellRenderer()
        leftRenderer.horizontalAlignment = SwingConstants.LEFT
        filesTable.columnModel.getColumn(0).cellRenderer = leftRenderer

        // Left-align the header text
        val headerRenderer = DefaultTableCellRenderer()
        headerRenderer.horizontalAlignment = SwingConstants.LEFT
        filesTable.tableHeader.defaultRenderer = headerRenderer
    }

    /**
     * Intermediate events are skipped while valueIsAdjusting is true, so one click causes one
     * rescan. A cleared selection reports row -1 and falls back to listing files from every
     * location.
     */
    private fun setupSelectionListener() {
        locationsTable.selectionModel.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    val location = locationsTableModel.getLocationAt(selectedRow)
                    loadFilesForLocation(location)
                } else {
                    // If no location is selected, load all files
                    loadAllFiles()
                }
            }
        }
    }

    /**
     * The updaters disable edit and remove until a row is selected, and the actions check the row
     * again before using it. Up/down is disabled, which matches canExchangeRows returning false in
     * the model.
     */
    private fun createLocationsTableWithToolbar(): JComponent {
        return ToolbarDecorator.createDecorator(locationsTable)
            .setAddAction { addLocation() }
            .setEditAction {
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    editLocation(selectedRow)
                }
            }
            .setRemoveAction {
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    removeLocation(selectedRow)
                }
            }
            .setEditActionUpdater { locationsTable.selectedRow >= 0 }
            .setRemoveActionUpdater { locationsTable.selectedRow >= 0 }
            .disableUpDownActions()
            .createPanel()
    }

    /**
     * Add is enabled only while a location row is selected, so createNewFile normally has a target
     * folder. Edit opens the file and closes the dialog, and remove deletes the file from disk
     * after a confirmation.
     */
    private fun createFilesTableWithToolbar(): JComponent {
        return ToolbarDecorator.createDecorator(filesTable)
            .setAddAction { createNewFile() }
            .setEditAction {
                val selectedRow = filesTable.selectedRow
                if (selectedRow >= 0) {
                    openFile(filesTableModel.getFileAt(selectedRow))
                }
            }
            .setRemoveAction {
                val selectedRow = filesTable.selectedRow
                if (selectedRow >= 0) {
                    deleteFile(filesTableModel.getFileAt(selectedRow))
                }
            }
            .setAddActionUpdater { locationsTable.selectedRow >= 0 } // Enabled when location is selected
            .setEditActionUpdater { filesTable.selectedRow >= 0 }
            .setRemoveActionUpdater { filesTable.selectedRow >= 0 }
            .disableUpDownActions()
            .createPanel()
    }

    /**
     * Copies the stored list for this file type into the table model. Types other than
     * instructions and prompts start with an empty table.
     */
    private fun loadLocations() {
        val state = CopilotWorkspaceSettings.settings(project)
        val locations = if (fileType == CustomizationFile.customInstruction) {
            state.instructionFileLocations
        } else if (fileType == CustomizationFile.prompt) {
            state.promptFileLocations
        } else {
            emptyList<String>()
        }
        locationsTableModel.setLocations(locations)
    }

    /**
     * getLocations returns a copy, so later edits in the table model do not change the stored list
     * until the next save. For other file types nothing is stored, but the notice is still sent.
     */
    private fun saveLocations() {
        val state = CopilotWorkspaceSettings.settings(project)
        val locations = locationsTableModel.getLocations()
        if (fileType == CustomizationFile.customInstruction) {
            state.instructionFileLocations = locations
        } else if (fileType == CustomizationFile.prompt) {
            state.promptFileLocations = locations
        }
        // Notify agent about workspace settings change
        notifyAgentAboutWorkspaceSettingsChange()
    }

    /**
     * Rebuilds the full EditorSettings from the application settings plus this project and pushes
     * them through LSPManager, so the new location list reaches the agent.
     */
    private fun notifyAgentAboutWorkspaceSettingsChange() {
        val applicationSettings = CopilotApplicationSettings.settings()
        val agentSettings = EditorSettings.basedOn(applicationSettings, project)
        LSPManager.getInstance().notifyConfigurationChanged(agentSettings)
    }

    /**
     * The input is prefilled with a default folder for the file type. A cancelled or blank entry
     * does nothing, and an exact duplicate shows a warning and stops before anything is saved.
     */
    private fun addLocation() {
        // Suggest default location based on file type
        val defaultLocation = if (fileType == CustomizationFile.customInstruction) {
            ".github/instructions"
        } else if (fileType == CustomizationFile.prompt) {
            ".github/prompts"
        } else {
            ""
        }

        // Returns null when the user cancels, and isNullOrBlank below treats that the same as
        // empty input.
        val location = Messages.showInputDialog(
            contentPanel,
            "Enter location path (relative to workspace root):",
            "Add Location",
            Messages.getQuestionIcon(),
            defaultLocation,
            null
        )

        // After appending, the order is: save to settings, then rescan. loadAllFiles reads from
        // settings, so it sees the new entry only because the save runs first.
        if (!location.isNullOrBlank()) {
            // Check for duplicates
            if (checkDuplicateLocation(location)) {
                return
            }

            locationsTableModel.addLocation(location)
            saveLocations()
            loadAllFiles()
        }
    }

    /**
     * The value is compared with the current one before the duplicate check. Otherwise an
     * unchanged entry would find itself in the model and be reported as a duplicate.
     */
    private fun editLocation(row: Int) {
        val currentLocation = locationsTableModel.getLocationAt(row)
        val newLocation = Messages.showInputDialog(
            contentPanel,
            "Edit location path (relative to workspace root):",
            "Edit Location",
            Messages.getQuestionIcon(),
            currentLocation,
            null
        )

        if (!newLocation.isNullOrBlank() && newLocation != currentLocation) {
            // Check for duplicates
            if (checkDuplicateLocation(newLocation)) {
                return
            }

            locationsTableModel.updateLocation(row, newLocation)
            saveLocations()
            loadAllFiles()
        }
    }

    /**
     * The comparison is exact string equality, so for example "docs" and "docs/" count as
     * different locations. Returns true after showing the warning so the caller can return early.
     */
    private fun checkDuplicateLocation(location: String): Boolean {
        if (locationsTableModel.containsLocation(location)) {
            Messages.showWarningDialog(
                contentPanel,
                "Location '$location' already exists.",
                "Duplicate Location"
            )
            return true
        }
        return false
    }

    /**
     * After confirmation, only the settings entry is removed; the folder and its files stay on
     * disk.
     */
    private fun removeLocation(row: Int) {
        val location = locationsTableModel.getLocationAt(row)
        val result = Messages.showYesNoDialog(
            contentPanel,
            "Are you sure you want to remove location '$location'?",
            "Confirm Remove",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            locationsTableModel.removeLocation(row)
            saveLocations()
            loadAllFiles()
        }
    }

    /**
     * Reads the locations from settings, not from the table model. Entries that do not exist or
     * are not directories are skipped without a message. Path.resolve returns an absolute location
     * unchanged, so "/tmp/x" is scanned as-is. Overlapping entries such as "a" and "a/b" list
     * files under a/b twice.
     */
    private fun loadAllFiles() {
        val state = CopilotWorkspaceSettings.settings(project)
        val locations = if (fileType == CustomizationFile.customInstruction) {
            state.instructionFileLocations
        } else if (fileType == CustomizationFile.prompt) {
            state.promptFileLocations
        } else {
            emptyList<String>()
        }

        val allFiles = mutableListOf<java.nio.file.Path>()
        for (location in locations) {
            val locationPath = workspaceRoot.resolve(location)
            if (Files.exists(locationPath) && Files.isDirectory(locationPath)) {
                allFiles.addAll(scanFilesRecursively(locationPath))
            }
        }

        filesTableModel.setFiles(allFiles)
    }

    /**
     * A location whose folder is missing gives an empty file list rather than an error.
     */
    private fun loadFilesForLocation(location: String) {
        val locationPath = workspaceRoot.resolve(location)
        val files = if (Files.exists(locationPath) && Files.isDirectory(locationPath)) {
            scanFilesRecursively(locationPath)
        } else {
            emptyList()
        }
        filesTableModel.setFiles(files)
    }

    /**
     * Files.walk descends through all subfolders. Files are collected only after the whole stream
     * finishes, so if the walk throws partway, the user gets a warning and the result is empty
     * rather than partial.
     */
    private fun scanFilesRecursively(directory: java.nio.file.Path): List<java.nio.file.Path> {
        val files = mutableListOf<java.nio.file.Path>()
        try {
            // use closes the stream, which Files.walk needs in order to release its open directory
            // handles.
            Files.walk(directory).use { stream ->
                val fileList = stream
                    .filter { path -> Files.isRegularFile(path) && path.name.endsWith(fileExtension) }
                    .toList()

                files.addAll(fileList)
            }
        } catch (e: Exception) {
            Messages.showWarningDialog(
                contentPanel,
                "Failed to list files in '$directory': ${e.message}",
                "Scan Error"
            )
        }
        return files
    }

    /**
     * The target folder is the selected location if there is one. Otherwise it is the first stored
     * location, and if none are stored it is the default folder for the file type. For other types
     * the fallback is "", which resolves to the workspace root itself.
     */
    private fun createNewFile() {
        val selectedRow = locationsTable.selectedRow
        val targetLocation = if (selectedRow >= 0) {
            // Use selected location
            locationsTableModel.getLocationAt(selectedRow)
        } else {
            // Use first location as default, or create default location if none exist
            val state = CopilotWorkspaceSettings.settings(project)
            val locations = if (fileType == CustomizationFile.customInstruction) {
                state.instructionFileLocations
            } else if (fileType == CustomizationFile.prompt) {
                state.promptFileLocations
            } else {
                emptyList<String>()
            }

            // If no locations exist, use default location based on file type
            locations.firstOrNull() ?: if (fileType == CustomizationFile.customInstruction) {
                ".github/instructions"
            } else if (fileType == CustomizationFile.prompt) {
                ".github/prompts"
            } else {
                ""
            }
        }

        // Use the dialog message and title from pathDescriptor
        val fileName = Messages.showInputDialog(
            contentPanel,
            pathDescriptor.dialogMessage,
            pathDescriptor.dialogTitle,
            Messages.getQuestionIcon(),
            "",
            null
        )

        // Cancelling or entering a blank name ends the action without creating anything.
        if (fileName.isNullOrBlank()) {
            return
        }

        // Sanitize filename
        val sanitizedFileName = sanitizeFileName(fileName)
        // The name is sanitized before it is combined with the folder: every character outside
        // letters, digits, dot, underscore and hyphen becomes "_". For example, "my rules/v2"
        // becomes "my_rules_v2", so a slash cannot point into another folder.
        val targetDir = workspaceRoot.resolve(targetLocation)
        // The extension is appended after sanitizing, so the dot in the extension is never
        // replaced.
        val newFile = targetDir.resolve("$sanitizedFileName$fileExtension")

        // An existing file is never overwritten; the user gets a warning instead.
        if (Files.exists(newFile)) {
            Messages.showWarningDialog(
                contentPanel,
                "File '$sanitizedFileName$fileExtension' already exists.",
                "File Exists"
            )
            return
        }

        // createDirectories also creates any missing parent folders. Any I/O failure while
        // creating the folder or writing the default content ends in the error dialog below.
        try {
            // Ensure target directory exists
            if (!Files.exists(targetDir)) {
                Files.createDirectories(targetDir)
            }

            // Create the file with default content from the customization file type
            newFile.writeText(fileType.defaultContent)

            // Refresh the files list
            if (selectedRow >= 0) {
                // Rescans whichever view is currently showing: the single selected location, or
                // all locations.
                loadFilesForLocation(targetLocation)
            } else {
                loadAllFiles()
            }

            // Open the new file in editor
            val virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(newFile)
            // refreshAndFindFileByNioFile makes the IDE's virtual file system pick up the newly
            // written file. If it returns null, the dialog stays open and the file only shows up
            // in the refreshed list.
            if (virtualFile != null) {
                // The dialog is closed first, then the file opens in the editor; the true argument
                // gives it focus.
                close(OK_EXIT_CODE)
                FileEditorManager.getInstance(project).openFile(virtualFile, true)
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
     * Sanitizes a filename by replacing invalid characters with underscores
     */
    private fun sanitizeFileName(fileName: String): String {
        // Replace invalid filename characters with underscore
        return fileName.replace(Regex("[^a-zA-Z0-9._-]"), "_")
    }

    /**
     * The dialog closes even when the file cannot be found in the virtual file system, in which
     * case the method returns without opening anything.
     */
    private fun openFile(filePath: java.nio.file.Path) {
        close(OK_EXIT_CODE)
        val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(filePath) ?: return
        FileEditorManager.getInstance(project).openFile(file, true)
    }

    /**
     * The path is shown relative to the workspace root in the confirmation. Files.delete throws if
     * the file is already gone or cannot be removed, and that case ends in the error dialog.
     */
    private fun deleteFile(filePath: java.nio.file.Path) {
        val relativePath = workspaceRoot.relativize(filePath).toString()
        val result = Messages.showYesNoDialog(
            contentPanel,
            "Are you sure you want to delete '$relativePath'?",
            "Confirm Delete",
            Messages.getQuestionIcon()
        )

        if (result == Messages.YES) {
            try {
                Files.delete(filePath)
                // Refresh the files list
                val selectedRow = locationsTable.selectedRow
                if (selectedRow >= 0) {
                    val location = locationsTableModel.getLocationAt(selectedRow)
                    loadFilesForLocation(location)
                } else {
                    loadAllFiles()
                }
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
     * Only a single button is shown, and it is supplied by getOKAction.
     */
    override fun createActions(): Array<Action> {
        return arrayOf(okAction)
    }

    /**
     * The override replaces the default OK action with one labelled "Close". It calls close
     * directly, so nothing besides closing the dialog happens.
     */
    override fun getOKAction(): Action {
        return object : DialogWrapperAction("Close") {
            override fun doAction(e: ActionEvent) {
                close(OK_EXIT_CODE)
            }
        }
    }

    /**
     * Declared inner so getValueAt can read workspaceRoot. The model stores absolute paths and
     * displays them relative to the root. It implements EditableModel for use with
     * ToolbarDecorator, but the toolbar actions are all set explicitly above.
     */
    private inner class FilesTableModel : AbstractTableModel(), EditableModel {
        private val files = mutableListOf<java.nio.file.Path>()
        private val columnNames = arrayOf("File Path")

        /**
         * Replaces the whole list and fires a single data-changed event, which also clears the row
         * selection in the files table.
         */
        fun setFiles(newFiles: List<java.nio.file.Path>) {
            files.clear()
            files.addAll(newFiles)
            fireTableDataChanged()
        }

        fun getFileAt(row: Int): java.nio.file.Path = files[row]

        override fun getRowCount(): Int = files.size
        override fun getColumnCount(): Int = 1
        override fun getColumnName(column: Int): String = columnNames[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            // A file under an absolute location outside the workspace is shown with leading ".."
            // segments, as relativize produces them.
            return workspaceRoot.relativize(files[rowIndex]).toString()
        }

        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        // EditableModel interface implementation
        override fun addRow() {
            // This method is required by EditableModel but not used for read-only file table
            // File creation is handled by the add action in the toolbar decorator
        }

        /**
         * Out-of-range indices are ignored. This only removes the row from the model; deleting
         * files on disk is done by deleteFile.
         */
        override fun removeRow(index: Int) {
            if (index >= 0 && index < files.size) {
                files.removeAt(index)
                fireTableRowsDeleted(index, index)
            }
        }

        override fun exchangeRows(oldIndex: Int, newIndex: Int) {
            // Not implemented for file table
        }

        /**
         * Always false, which matches the disabled up/down actions.
         */
        override fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean = false
    }

    /**
     * A plain nested class, because it needs no dialog state. It stores location strings exactly
     * as the user typed them.
     */
    private class LocationsTableModel : AbstractTableModel(), EditableModel {
        private val locations = mutableListOf<String>()
        private val columnNames = arrayOf("Location")

        fun setLocations(newLocations: List<String>) {
            locations.clear()
            locations.addAll(newLocations)
            fireTableDataChanged()
        }

        /**
         * Returns a copy, which saveLocations stores in settings.
         */
        fun getLocations(): MutableList<String> = locations.toMutableList()

        fun getLocationAt(row: Int): String = locations[row]

        /**
         * Uses exact, case-sensitive string comparison.
         */
        fun containsLocation(location: String): Boolean = locations.contains(location)

        /**
         * Fires an insertion for the new last row; for example, after adding to a list of two the
         * size is 3, so row 2 is reported.
         */
        fun addLocation(location: String) {
            locations.add(location)
            fireTableRowsInserted(locations.size - 1, locations.size - 1)
        }

        /**
         * The caller must pass a valid row; an out-of-range row throws IndexOutOfBoundsException
         * from the list.
         */
        fun updateLocation(row: Int, location: String) {
            locations[row] = location
            fireTableRowsUpdated(row, row)
        }

        fun removeLocation(row: Int) {
            locations.removeAt(row)
            fireTableRowsDeleted(row, row)
        }

        override fun getRowCount(): Int = locations.size
        override fun getColumnCount(): Int = 1
        override fun getColumnName(column: Int): String = columnNames[column]

        override fun getValueAt(rowIndex: Int, columnIndex: Int): Any {
            return locations[rowIndex]
        }

        override fun isCellEditable(rowIndex: Int, columnIndex: Int): Boolean = false

        // EditableModel interface implementation
        override fun addRow() {
            // This method is required by EditableModel but not used directly
            // Locations are added via the toolbar add action which prompts for input
        }

        /**
         * Out-of-range indices are ignored without an error, unlike removeLocation, which throws
         * for them.
         */
        override fun removeRow(index: Int) {
            if (index >= 0 && index < locations.size) {
                locations.removeAt(index)
                fireTableRowsDeleted(index, index)
            }
        }

        override fun exchangeRows(oldIndex: Int, newIndex: Int) {
            // Not implemented for simple location table
        }

        override fun canExchangeRows(oldIndex: Int, newIndex: Int): Boolean = false
    }
}
