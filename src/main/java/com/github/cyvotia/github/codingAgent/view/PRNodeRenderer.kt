/*
 * Builds the Swing component that draws one pull request node in a tree. PRNodeRenderer holds the
 * set of PR numbers flagged as updated, and getComponent wraps each request in a new inner panel.
 * That panel fills a single label, in its constructor, with a status icon, the title and an HTML
 * tooltip. Because the panel is an inner class, it reads the renderer's updatedPrs directly.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.codingAgent.CopilotWorkingStatus
import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.intellij.icons.AllIcons
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.RowIcon
import java.awt.BorderLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTree

/**
 * Handles custom rendering of PR nodes in the tree
 */
class PRNodeRenderer(
    private val updatedPrs: Set<Int>,
) {

    /**
     * Creates a component for rendering a PR node
     */
    fun getComponent(tree: JTree, pr: GitHubPullRequest, selected: Boolean): JComponent {
        // A new panel is built on every call, so each render reflects the request's current fields
        // and the current contents of updatedPrs.
        return PRNodeComponent(tree, pr, selected)
    }

    private inner class PRNodeComponent(
        tree: JTree,
        private val pr: GitHubPullRequest,
        selected: Boolean,
    ) : JPanel(BorderLayout()) {

        private val nodeLabel = JLabel()

        init {
            setupPRNode()
            add(nodeLabel, BorderLayout.CENTER)

            // Unselected nodes are transparent so the tree's own background shows through, while
            // selected nodes paint the tree's background colour.
            if (!selected) {
                isOpaque = false
                background = null
            } else {
                isOpaque = true
                background = tree.background
            }
        }

        private fun setupPRNode() {
            // Set status icon based on PR work status
            val statusIcon: Icon? = when (pr.copilotWorkStatus) {
                CopilotWorkingStatus.IN_PROGRESS -> AnimatedIcon.Default()
                CopilotWorkingStatus.DONE -> CopilotIcons.Success
                CopilotWorkingStatus.ERROR -> AllIcons.General.Error
                // A non-Copilot or unknown status gives no icon, and the label then gets no
                // updated marker either.
                CopilotWorkingStatus.NOT_COPILOT_ISSUE -> null
                null -> null
            }

            // Determine basic icon based on updated state
            nodeLabel.icon = if (statusIcon != null) {
                // The Modified marker is added only alongside a status icon; for example, PR 12 in
                // updatedPrs with status DONE shows the Modified icon followed by the Success
                // icon.
                if (updatedPrs.contains(pr.number)) {
                    // Add "updated" indicator
                    RowIcon(
                        AllIcons.General.Modified,
                        statusIcon
                    )
                } else {
                    statusIcon
                }
            } else {
                null
            }

            // Set PR title with draft indication if applicable
            val draftPrefix = if (pr.draft == true) Constants.DRAFT_PREFIX else ""
            // Only draft == true adds the prefix, so a null draft renders like a non-draft.
            nodeLabel.text = "$draftPrefix${pr.title}"

            // A missing or whitespace-only body gives a null tooltip. Truncation happens before
            // escaping, so an entity is never cut in half. Ampersands are escaped first, so the
            // entities added afterwards are not escaped again.
            val tooltipText = pr.body?.trim()?.takeIf { it.isNotEmpty() }?.let { body ->
                // Limit tooltip length
                val limitedBody = if (body.length > Constants.TOOLTIP_MAX_LENGTH) {
                    // A body longer than the limit keeps exactly the limit's number of characters,
                    // plus three for the ellipsis.
                    body.take(Constants.TOOLTIP_MAX_LENGTH) + "..."
                } else {
                    body
                }
                // HTML escape and format for tooltip
                val escapedBody = limitedBody
                    .replace("&", "&amp;")
                    .replace("<", "&lt;")
                    .replace(">", "&gt;")
                    .replace("\n", "<br>")
                "<html><div style='width:300px;word-wrap:break-word;'>$escapedBody</div></html>"
            }
            toolTipText = tooltipText
        }
    }
}
