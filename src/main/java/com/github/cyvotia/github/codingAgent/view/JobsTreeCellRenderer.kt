/*
 * Picks how to draw each row of the jobs tree by the type of its node's user object. Pull-request,
 * changed-file and String message nodes each go to their own renderer, and all three are created
 * once per instance and reused. Every other value gets an empty, zero-size label. The updatedPrs
 * set is passed only to PRNodeRenderer.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.github.codingAgent.GitHubChangedFile
import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.intellij.openapi.project.Project
import java.awt.Component
import java.awt.Dimension
import javax.swing.JLabel
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreeCellRenderer

/**
 * Unified tree cell renderer that delegates to appropriate specialized renderers
 * based on the node.
 */
internal class JobsTreeCellRenderer(
    project: Project,
    updatedPrs: Set<Int>
) : TreeCellRenderer {

    private val prRenderer = PRNodeRenderer(updatedPrs)
    private val fileNodeRenderer = FileNodeRenderer(project)
    private val messageNodeRenderer =  MessageNodeRenderer()

    override fun getTreeCellRendererComponent(
        tree: JTree, value: Any, selected: Boolean, expanded: Boolean,
        leaf: Boolean, row: Int, hasFocus: Boolean
    ): Component {
        return when {
            // Each branch tests a different user-object type, so at most one branch matches and
            // their order does not change the result.
            value is DefaultMutableTreeNode && value.userObject is GitHubPullRequest ->
                prRenderer.getComponent(tree, value.userObject as GitHubPullRequest, selected)

            value is DefaultMutableTreeNode && value.userObject is GitHubChangedFile ->
                fileNodeRenderer.getComponent(tree, value, selected, expanded, leaf, row, hasFocus)

            value is DefaultMutableTreeNode && value.userObject is String ->
                messageNodeRenderer.getComponent(tree, value, selected, expanded, leaf, row, hasFocus)

            else -> {
                // Fallback renderer
                JLabel().apply {
                    isOpaque = false
                    preferredSize = Dimension(0, 0)
                }
            }
        }
    }

}
