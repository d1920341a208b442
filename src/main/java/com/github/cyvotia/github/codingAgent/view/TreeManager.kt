/*
 * Keeps a Swing tree whose hidden root holds one node per pull request, or plain text rows when
 * there is only a message to show, and fills each PR node with its changed files when it is
 * expanded. updateJobsTree merges a new search response into the existing nodes, while
 * refreshJobsTree rebuilds them from scratch. Two concurrent sets record which PR numbers have
 * files loaded or being loaded, so handlePRExpansion skips PRs already in either set. Loading runs
 * the supplied suspend function on the IO dispatcher and writes the result back on the EDT.
 */
package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.github.cyvotia.github.codingAgent.SearchGitHubPRCommandResponse
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.Tree
import java.util.concurrent.ConcurrentSkipListSet
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreeSelectionModel
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TreeManager(
    private val project: Project,
    private val statusManager: StatusChangeManager,
    private val coroutineScope: CoroutineScope
) {

    private val treeModel = DefaultTreeModel(DefaultMutableTreeNode("Root"))
    val tree: Tree = Tree(treeModel)
    
    private val jobsRenderer = JobsTreeCellRenderer(project, statusManager.updatedPrs)
    
    /**
     * PR numbers whose file rows were loaded successfully. A failed load leaves the number out of
     * both sets, so a later expansion tries again.
     */
    private val loadedChangedFiles = ConcurrentSkipListSet<Int>()
    private val loadingChangedFiles = ConcurrentSkipListSet<Int>()

    init {
        // Configure the tree
        tree.apply {
            isRootVisible = false
            cellRenderer = jobsRenderer
            selectionModel.selectionMode = TreeSelectionModel.SINGLE_TREE_SELECTION
        }
    }

    fun isFilesLoadedOrLoading(prNumber: Int): Boolean {
        return prNumber in loadedChangedFiles || prNumber in loadingChangedFiles
    }

    fun markFilesLoading(prNumber: Int) {
        loadingChangedFiles.add(prNumber)
    }

    fun markFilesLoaded(prNumber: Int) {
        loadedChangedFiles.add(prNumber)
        // Adding to the loaded set before removing from the loading set means
        // isFilesLoadedOrLoading never sees the PR in neither set partway through.
        loadingChangedFiles.remove(prNumber)
    }

    fun removeFileTracking(prNumber: Int) {
        loadedChangedFiles.remove(prNumber)
        loadingChangedFiles.remove(prNumber)
    }

    fun clearAllFileTracking() {
        loadedChangedFiles.clear()
        loadingChangedFiles.clear()
    }

    fun updateJobsTree(
        response: SearchGitHubPRCommandResponse,
        onStatusChange: (() -> Unit)? = null
    ) {
        val root = treeModel.root as DefaultMutableTreeNode

        // An empty response drops every row and all file tracking before the message row is shown.
        if (response.pullRequests.isEmpty()) {
            root.removeAllChildren()
            clearAllFileTracking()
            displayMessage(Constants.NO_JOBS_MESSAGE)
            return
        }

        // Create set of new PR numbers for efficient lookup
        val newPrNumbers = response.pullRequests.map { it.number }.toSet()

        // Remove PRs that no longer exist from the tree
        for (i in root.childCount - 1 downTo 0) {
            // Walking from the last index to the first keeps the unvisited indices valid while
            // removeNodeFromParent shrinks the child list.
            val node = root.getChildAt(i) as DefaultMutableTreeNode
            val pr = node.userObject as? GitHubPullRequest

            if (pr == null) {
                // A message row is replaced by the PR rows
                treeModel.removeNodeFromParent(node)
            } else if (!newPrNumbers.contains(pr.number)) {
                // PR no longer exists, remove it
                removeFileTracking(pr.number)
                statusManager.removePr(pr.number)
                treeModel.removeNodeFromParent(node)
            }
        }

        // Create a map of existing PR numbers to their tree nodes
        val existingPrNodes = mutableMapOf<Int, DefaultMutableTreeNode>().also { map ->
            repeat(root.childCount) { i ->
                val node = root.getChildAt(i) as DefaultMutableTreeNode
                (node.userObject as? GitHubPullRequest)?.let { pr ->
                    map[pr.number] = node
                }
            }
        }

        // Process new PR list: update existing, add new ones
        response.pullRequests.forEachIndexed { index, pr ->
            statusManager.detectAndNotifyStatusChange(pr, onStatusChange)

            // The map is built after the removals, so it holds only PR nodes that survived.
            val existingNode = existingPrNodes[pr.number]
            if (existingNode != null) {
                // Update existing node
                existingNode.userObject = pr
                // Only the row is repainted. Its children, including any loaded file rows, are
                // kept, which matches the tracking that stays in place.
                treeModel.nodeChanged(existingNode)
            } else {
                // Add new PR node
                val prNode = DefaultMutableTreeNode(pr).apply {
                    // The blank child makes the PR node a non-leaf so the tree shows an expand
                    // handle; handlePRExpansion replaces it.
                    add(DefaultMutableTreeNode(" "))
                }
                // The clamp keeps the index in range. For example, with only PR 9 present and a
                // response of [5, 7, 9], PR 5 goes in at min(0, 1) = 0 and PR 7 at min(1, 2) = 1,
                // giving [5, 7, 9]. Existing nodes are never moved.
                treeModel.insertNodeInto(prNode, root, min(index, root.childCount))
            }
        }
    }

    fun refreshJobsTree(response: SearchGitHubPRCommandResponse) {
        val root = treeModel.root as DefaultMutableTreeNode
        // Children are removed without model events; the reload below notifies the tree once.
        root.removeAllChildren()
        clearAllFileTracking()

        if (response.pullRequests.isEmpty()) {
            displayMessage(Constants.NO_JOBS_MESSAGE)
            return
        }

        response.pullRequests.forEach { pr ->
            val prNode = DefaultMutableTreeNode(pr).apply {
                add(DefaultMutableTreeNode(" "))
            }
            root.add(prNode)
        }

        treeModel.reload()
    }

    fun displayMessage(message: String) {
        val root = treeModel.root as DefaultMutableTreeNode
        root.removeAllChildren()

        // Each non-blank line becomes its own root row holding a String. updateJobsTree treats
        // such rows as messages and removes them.
        message.split("\n").forEach { line ->
            if (line.isNotBlank()) {
                val messageNode = DefaultMutableTreeNode(line)
                root.add(messageNode)
            }
        }

        treeModel.reload()
    }

    fun handlePRExpansion(
        node: DefaultMutableTreeNode,
        pr: GitHubPullRequest,
        onLoadFiles: suspend (GitHubPullRequest) -> Result<List<Any>>
    ) {
        if (isFilesLoadedOrLoading(pr.number)) {
            return
        }

        // The PR is marked before any work is queued, so repeated expansions return at the guard
        // above.
        markFilesLoading(pr.number)

        SwingUtilities.invokeLater {
            node.removeAllChildren()
            node.add(DefaultMutableTreeNode(Constants.LOADING_FILES_MESSAGE))
            treeModel.reload(node)
        }

        coroutineScope.launch {
            val result = withContext(Dispatchers.IO) {
                onLoadFiles(pr)
            }
            withContext(Dispatchers.EDT) {
                // Skip nodes that were detached from the tree during loading
                if (node.parent != null) {
                    updateNodeWithFiles(node, pr.number, result)
                }
            }
        }
    }

    /**
     * On success the PR moves to the loaded set. On failure it only leaves the loading set, so the
     * error row is replaced on the next expansion.
     */
    private fun updateNodeWithFiles(node: DefaultMutableTreeNode, prNumber: Int, result: Result<List<Any>>) {
        node.removeAllChildren()

        result.fold(
            onSuccess = { files ->
                if (files.isEmpty()) {
                    node.add(DefaultMutableTreeNode(Constants.NO_FILES_MESSAGE))
                } else {
                    files.forEach { file ->
                        node.add(DefaultMutableTreeNode(file))
                    }
                }
                markFilesLoaded(prNumber)
            },
            onFailure = { exception ->
                node.add(DefaultMutableTreeNode("${Constants.FAILED_TO_LOAD_PREFIX}: ${exception.message}"))
                loadingChangedFiles.remove(prNumber)
            }
        )

        // Reloading just this node refreshes its subtree without collapsing the rest of the tree.
        treeModel.reload(node)
    }
}
