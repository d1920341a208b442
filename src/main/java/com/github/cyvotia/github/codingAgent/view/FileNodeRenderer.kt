/*
 * Draws one changed-file row of the jobs tree. A fresh DefaultTreeCellRenderer is set up on each
 * call, with the full relative path as its text. The icon comes from the file's type when the file
 * exists under the project's base path. Otherwise it comes from the file name's extension, and
 * last from a generic icon.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.github.codingAgent.GitHubChangedFile
import com.intellij.icons.AllIcons
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import javax.swing.BorderFactory
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * Renders file nodes using standard tree cell renderer
 */
internal class FileNodeRenderer(private val project: Project) {

    fun getComponent(
        tree: JTree,
        value: DefaultMutableTreeNode,
        selected: Boolean,
        expanded: Boolean,
        leaf: Boolean,
        row: Int,
        hasFocus: Boolean
    ): Component {
        // Use standard tree cell renderer
        val fileRenderer = DefaultTreeCellRenderer().apply {
            // With null non-selection colours, unselected rows let the tree's own background show
            // through.
            backgroundNonSelectionColor = null
            borderSelectionColor = null
        }

        val component = fileRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus)
        // The cast throws if the node holds anything else; JobsTreeCellRenderer only calls this
        // method for GitHubChangedFile nodes.
        val changedFile = value.userObject as GitHubChangedFile

        // Set text and icon based on file type
        setupFileNode(fileRenderer, changedFile.fileName)

        fileRenderer.apply {
            // A 16-pixel left inset draws file rows indented beneath the pull-request row above
            // them.
            border = BorderFactory.createEmptyBorder(0, 16, 0, 0)
            if (!selected) {
                isOpaque = false
                background = null
            } else {
                isOpaque = true
                background = tree.background
            }
        }

        // DefaultTreeCellRenderer returns itself from getTreeCellRendererComponent, so the text,
        // icon and border set after that call show on this component.
        return component
    }

    private fun setupFileNode(defaultRenderer: DefaultTreeCellRenderer, filePath: String) {
        // Get just the file name (last part after /)
        val fileName = filePath.substringAfterLast('/')
        // The whole path is shown: for "src/a/Foo.kt" the row reads "src/a/Foo.kt", and only
        // "Foo.kt" is used for the fallback lookup by name.
        defaultRenderer.text = filePath

        val icon = try {
            val basePath = project.basePath
            if (basePath != null) {
                // The path is resolved against the project's base directory; a file that does not
                // exist locally gives null, which leads to the name-based fallback.
                val baseVf = LocalFileSystem.getInstance().findFileByPath(basePath)
                val vf = baseVf?.findFileByRelativePath(filePath)
                vf?.fileType?.icon
            } else null
        } catch (_: Exception) {
            // Any exception during the lookup is treated the same as a missing file.
            null
        } ?: run {
            // Fallback to file type based on extension
            FileTypeManager.getInstance().getFileTypeByFileName(fileName).icon ?: AllIcons.FileTypes.Any_type
        }

        defaultRenderer.icon = icon

    }
}
