package com.github.cyvotia.github.codingAgent.view

import java.awt.Component
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer

/**
 * Renders status message nodes (loading, no jobs, errors) using standard tree cell renderer
 */
internal class MessageNodeRenderer {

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
        val statusRenderer = DefaultTreeCellRenderer().apply {
            backgroundNonSelectionColor = null
            borderSelectionColor = null
        }

        // The renderer returns itself, so the text and icon set below show on this component.
        val component = statusRenderer.getTreeCellRendererComponent(
            tree,
            value,
            selected,
            expanded,
            leaf,
            row,
            hasFocus
        )

        // Set up for message nodes - just text, no icon
        statusRenderer.apply {
            // Clearing the icon drops the default leaf and folder icons that the base renderer
            // sets.
            icon = null
            // This throws ClassCastException for a non-String userObject. Only String nodes are
            // routed here.
            text = value.userObject as String
            if (!selected) {
                isOpaque = false
                background = null
            } else {
                isOpaque = true
                background = tree.background
            }
        }

        return component
    }

}
