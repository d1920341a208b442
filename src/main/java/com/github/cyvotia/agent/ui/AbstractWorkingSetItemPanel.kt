package com.github.cyvotia.agent.ui

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.icons.AllIcons
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Represents a single file entry in the working set panel.
 * Shows the file with accept/discard/diff buttons and status indicators when there are pending changes,
 * or just the file with a remove button when there are no changes.
 */
abstract class AbstractWorkingSetItemPanel(
    protected open val vm: AbstractCopilotWorkingSetViewModel,
    val file: VirtualFile
) : JPanel() {

    // UI components
    private val filePanel = JPanel().apply { layout = BorderLayout(0, 0) }
    private val buttonsPanel = JPanel().apply { layout = FlowLayout(FlowLayout.RIGHT, 0, 0) }

    private val removeButton = actionButton(
        object : AnAction("Remove File...", "Remove file from working set", CopilotIcons.CopilotEdits.RemoveWorkingItem) {
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

            override fun actionPerformed(event: AnActionEvent) {
                removeItem()
            }
        }
    )

    private val acceptButton = actionButton(
        object : AnAction("Accept", "Accept changes", AllIcons.Actions.Checked) {
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

            override fun actionPerformed(event: AnActionEvent) {
                acceptChanges()
            }
        }
    )

    private val discardButton = actionButton(
        object : AnAction("Discard", "Discard changes", AllIcons.Actions.Undo) {
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

            override fun actionPerformed(event: AnActionEvent) {
                discardChanges()
            }
        }
    )

    private val diffButton = actionButton(
        object : AnAction("Diff", "Show changes", AllIcons.Actions.Diff) {
            override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

            override fun actionPerformed(e: AnActionEvent) {
                showDiff()
            }
        }
    )

    // Clickable file name link that opens the file
    private val fileNameLink = ActionLink(file.name) {
        openFileOrShowDiff()
    }.apply {
        border = Style.Borders.workingSetPathBorder
    }

    /**
     * This is null when FileUtil finds no relative path, and then no path panel is added.
     */
    private val pathLink = FileUtil.getRelativePath(file)?.let { relativePath ->
        ActionLink(relativePath) {
            openFileOrShowDiff()
        }.apply {
            foreground = JBColor.namedColor("Component.infoForeground", Style.Colors.GREY)
            border = Style.Borders.workingSetPathBorder
            // Falls back to the raw VirtualFile path when no full path is available.
            toolTipText = FileUtil.getFullPath(file) ?: file.path
        }
    }

    // Status dot indicator for modified files
    private val statusDot = JLabel("●").apply {
        foreground = JBColor.namedColor("Component.infoForeground", Style.Colors.GREY)
        font = font.deriveFont(8f) // Small dot
        isVisible = false // Hidden by default
        border = Style.Borders.workingSetStatusDotBorder
    }

    /**
     * Subclasses must call this themselves, because the constructor never does. Until it runs, the
     * panel has no children and does not react to view-model events.
     */
    protected fun initializeUI() {
        layout = BorderLayout()
        alignmentX = LEFT_ALIGNMENT

        // Left panel with modification indicator, file icon and clickable name
        val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 2, 0)).apply {
            add(statusDot) // Modification indicator first
            // This is a placeholder shown until the asynchronous lookup below replaces it.
            val icon = file.fileType.icon ?: AllIcons.FileTypes.Text
            val iconLabel = JLabel(icon)
            add(iconLabel)
            add(fileNameLink) // Clickable file name

            // Asynchronously update the icon with the correct file icon
            CopilotPluginService.getCoroutineScope(vm.project)?.launch(Dispatchers.EDT) {
                // The icon is looked up inside a read action, and the result is assigned on the
                // EDT. If the project has no coroutine scope, the generic icon chosen above stays.
                val fileIcon = readAction {
                    FileUtil.getFileIcon(vm.project, file, file.name)
                }
                iconLabel.icon = fileIcon
            }
        }

        // The path panel is only added when there is a relative path to show
        filePanel.add(leftPanel, BorderLayout.WEST)
        if (pathLink != null) {
            val pathPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(pathLink)
            }
            filePanel.add(pathPanel, BorderLayout.CENTER)
        }

        // Add remove button to buttons panel (start with only remove button)
        buttonsPanel.add(removeButton)
        // Set the buttons panel to minimum size
        buttonsPanel.minimumSize = buttonsPanel.preferredSize

        add(filePanel, BorderLayout.CENTER)
        // In the EAST slot the buttons keep their preferred width, while the file panel in CENTER
        // takes the remaining space.
        add(buttonsPanel, BorderLayout.EAST)

        initializeSubscriptions()
    }

    private fun initializeSubscriptions() {
        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated)
        { file, _ ->
            if (file == this.file) {
                runInEdt { updateUIWithPendingChanges() }
            }
        }

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved)
        { file ->
            if (file == this.file) {
                updateUIWithNoChanges()
            }
        }
    }

    private fun updateUIWithPendingChanges() {
        // Update file name to bold and show modification indicator
        fileNameLink.font = fileNameLink.font.deriveFont(Font.BOLD)
        statusDot.isVisible = true
        // A background is painted only while the file has pending changes, which sets pending rows
        // apart visually.
        isOpaque = true

        // Update buttons panel: Accept, Discard, Diff, Remove
        buttonsPanel.removeAll()
        // removeAll runs first, so repeated ItemUpdated events rebuild the buttons in this fixed
        // order instead of adding duplicates.
        buttonsPanel.add(acceptButton)
        buttonsPanel.add(discardButton)
        buttonsPanel.add(diffButton)
        buttonsPanel.add(removeButton)

        // Swapping children and changing fonts needs revalidate to redo the layout, and repaint to
        // show the new opacity and font.
        revalidate()
        repaint()
    }

    private fun updateUIWithNoChanges() {
        // Update file name to normal (not bold) and hide modification indicator
        fileNameLink.font = fileNameLink.font.deriveFont(Font.PLAIN)
        statusDot.isVisible = false
        isOpaque = false

        // Update buttons panel: just Remove
        buttonsPanel.removeAll()
        buttonsPanel.add(removeButton)

        revalidate()
        repaint()
    }

    protected fun removeItem() {
        vm.removeItem(file)
    }

    protected abstract fun acceptChanges()

    protected abstract fun discardChanges()

    protected fun showDiff() {
        vm.showDiff(file)
    }

    /**
     * Helper function to open a file or show a diff based on whether there are pending changes.
     */
    private fun openFileOrShowDiff() {
        // hasChanges is checked on each click, so the same link opens either the diff or the file,
        // depending on the current state.
        FileUtil.openFileOrShowDiff(vm.project, file, vm.hasChanges(file), { vm.showDiff(file) })
    }
}
