package com.github.cyvotia.github.codingAgent.view

import com.github.cyvotia.github.codingAgent.CopilotWorkingStatus
import com.github.cyvotia.github.codingAgent.GitHubCodingAgentJobsService
import com.github.cyvotia.github.codingAgent.GitHubPullRequest
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.tree.DefaultMutableTreeNode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * GitHubCodingAgentJobsView - Main Coordinator
 * 
 * This class coordinates between specialized managers to display and manage 
 * GitHub coding agent jobs in the IntelliJ tool window. It provides a clean 
 * interface to UI functionality while delegating specific concerns to:
 * - StatusChangeManager: Status tracking and transitions
 * - PollingManager: Background polling management  
 * - TreeManager: UI tree operations
 * 
 * The code uses `GitHubCodingAgentJobsService.getInstance(project)` through a lazy 
 * delegate. When disposed, polling is stopped and the tool window icon manager is disposed.
 * 
 * The view should be disposed when no longer needed to prevent memory leaks.
 * 
 * @see GitHubCodingAgentJobsService
 */
class GitHubCodingAgentJobsView(
    private val project: Project, 
    private val toolWindow: ToolWindow,
    private val coroutineScope: CoroutineScope,
    internal val log: Logger = GitHubLogger(GitHubCodingAgentJobsView::class.java)
) : Disposable {
    /**
     * First access can happen on an IO coroutine inside refreshJobs. Kotlin's default lazy mode
     * synchronizes initialization.
     */
    private val service: GitHubCodingAgentJobsService by lazy {
        GitHubCodingAgentJobsService.getInstance(project)
    }
    
    // Manager instances
    internal val statusManager: StatusChangeManager = StatusChangeManager(project, log)
    /**
     * statusManager must be declared above this line, because property initializers run in
     * declaration order.
     */
    internal val treeManager: TreeManager = TreeManager(project, statusManager, coroutineScope)
    internal val pollingManager: PollingManager = PollingManager(coroutineScope, log)
    private val toolWindowIconManager: ToolWindowIconManager = ToolWindowIconManager(project, toolWindow)
    
    /**
     * Flag to prevent concurrent refresh operations.
     * Tracks whether a job refresh operation is currently in progress so that
     * status polling skips its update while a refresh is running.
     */
    @Volatile
    internal var refreshingJobs = false

    /**
     * Returns the main panel containing the tree view of coding agent jobs.
     * For use in tool window content creation.
     */
    val panel: JPanel by lazy { createMainPanel() }

    /**
     * Runs after all manager properties are initialized. The listeners are attached before the
     * first load, so expansions of freshly loaded nodes are handled.
     */
    init {
        setupTree()
        toolWindowIconManager.installToolWindowActivationListener(this)
        
        // Initial load of coding agent jobs
        refreshJobs()
    }

    /**
     * Sets up the tree with proper listeners and event handlers.
     * Configures the JTree with event listeners for context menu display and tree expansion
     * handling for lazy loading of pull request details.
     */
    private fun setupTree() {
        val tree = treeManager.tree
        
        // Add mouse event listener for context menu support
        tree.addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                // Which mouse event is the popup trigger differs by platform, so both press and
                // release are checked.
                if (e.isPopupTrigger) {
                    showContextMenu(e)
                }
            }

            override fun mouseReleased(e: MouseEvent) {
                if (e.isPopupTrigger) {
                    showContextMenu(e)
                }
            }
        })

        // Add tree expansion listener for lazy loading of PR details
        tree.addTreeExpansionListener(object : TreeExpansionListener {
            override fun treeExpanded(event: TreeExpansionEvent) {
                handleTreeExpansion(event)
            }

            override fun treeCollapsed(event: TreeExpansionEvent) {
                // No action needed for tree collapse events
            }
        })
    }
    
    /**
     * Handles PR node expansion for lazy loading of file details using the TreeManager.
     * When a pull request node is expanded, this method retrieves the changed files 
     * from the service and delegates the UI updates to the TreeManager.
     */
    private fun handleTreeExpansion(event: TreeExpansionEvent) {
        // Only pull request nodes trigger loading. File nodes and other nodes return here.
        val node = event.path.lastPathComponent as? DefaultMutableTreeNode ?: return
        val pr = node.userObject as? GitHubPullRequest ?: return
        
        treeManager.handlePRExpansion(node, pr) { pullRequest ->
            service.listChangedFiles(
                pullRequest.number,
                pullRequest.repository.owner.login,
                pullRequest.repository.name
            )
        }
    }

    /**
     * Creates the main panel containing the tree view for coding agent jobs.
     * Provides a scrollable interface for displaying pull requests with child file items.
     */
    private fun createMainPanel(): JPanel {
        val scrollPane = JBScrollPane(treeManager.tree)
        scrollPane.border = JBUI.Borders.empty()
        scrollPane.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
        scrollPane.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
        
        val mainPanel = JPanel(BorderLayout())
        mainPanel.add(scrollPane, BorderLayout.CENTER)
        return mainPanel
    }

    /**
     * Shows context menu when right-clicking on tree nodes.
     * Provides options to open pull requests in browser and other actions.
     * Only displays menus for PR nodes, not file nodes.
     */
    private fun showContextMenu(e: MouseEvent) {
        // Null when the click falls outside any row, and then no menu is shown.
        val path = treeManager.tree.getPathForLocation(e.x, e.y) ?: return
        val node = path.lastPathComponent as DefaultMutableTreeNode

        // Check if this is a PR node (not a file node)
        val pr = node.userObject as? GitHubPullRequest ?: return

        // Select the node that was right-clicked
        treeManager.tree.selectionPath = path

        // Create and show context menu
        val actionGroup = DefaultActionGroup()

        // Add "Open in Browser" action
        createOpenInBrowserAction(pr)?.let { 
            actionGroup.add(it) 
        }

        // Add "Cancel Job" action
        createCancelJobAction(pr)?.let {
            actionGroup.add(it)
        }

        // When neither action applies, no popup is shown.
        if (actionGroup.childrenCount > 0) {
            // Show the context menu
            val contextMenu = ActionManager.getInstance()
                .createActionPopupMenu("GitHubCodingAgentJobsView", actionGroup)
            contextMenu.component.show(treeManager.tree, e.x, e.y)
        }
    }

    /**
     * Creates an "Open in Browser" action for the given pull request.
     */
    private fun createOpenInBrowserAction(pr: GitHubPullRequest): AnAction? {
        // A pull request with an empty URL gets no browser action.
        val url = pr.htmlUrl.ifEmpty { return null }

        return object : AnAction(Constants.MENU_OPEN_IN_BROWSER) {
            override fun actionPerformed(e: AnActionEvent) {
                try {
                    BrowserUtil.browse(url)
                    // The updated marker is cleared only if the browser call did not throw.
                    clearUpdatedStatus(pr.number)
                } catch (ex: Exception) {
                    log.warn("Failed to open PR URL: $url", ex)
                }
            }
        }
    }

    /**
     * Creates a "Cancel Job" action for the given pull request.
     * Only shows for pull requests that are currently in progress.
     */
    private fun createCancelJobAction(pr: GitHubPullRequest): AnAction? {
        // Only show cancel action for pull requests that are in progress
        if (pr.copilotWorkStatus != CopilotWorkingStatus.IN_PROGRESS) {
            // The status is checked when the menu is built, using the pull request object held by
            // the node at that moment.
            return null
        }

        return object : AnAction(Constants.MENU_CANCEL_JOB) {
            override fun actionPerformed(e: AnActionEvent) {
                cancelCodingAgentJob(pr)
                // The marker is cleared right away. The cancellation itself finishes later on an
                // IO coroutine and reports its result through a notification.
                clearUpdatedStatus(pr.number)
            }
        }
    }

    /**
     * Clears the updated status indicator for a specific job when the user interacts with it.
     * Delegates to StatusChangeManager for actual status management and handles UI updates.
     * 
     * @param prNumber The number of the pull request to mark as read
     */
    
    internal fun clearUpdatedStatus(prNumber: Int) {
        // The tree is repainted only when markAsRead reports a change.
        if (statusManager.markAsRead(prNumber)) {
            treeManager.tree.repaint()
        }
    }

    /**
     * Fetches the current job status and updates the tree with it.
     * 
     */
    suspend fun notifyJobUpdates() {
        // While a refresh is running, this poll returns without fetching or touching the tree.
        if (refreshingJobs) {
            return // Already refreshing, avoid concurrent refreshes
        }

        // Fetch current job status from the service
        val jobsResult = service.searchCodingAgentJobs()
        // A failed search is rethrown to the polling caller, and the tree keeps its previous
        // contents.
        val pullRequestData = jobsResult.getOrThrow() // Throw will skip updating the Jobs view for this failed case.
        
        // Update the tree with the fetched data
        withContext(Dispatchers.EDT) {
            // The callback is what shows the badge; when it is invoked is up to updateJobsTree.
            treeManager.updateJobsTree(pullRequestData) {
                // Show notification badge when jobs change
                toolWindowIconManager.showNotificationBadge()
            }
        }
    }

    /**
     * Refreshes the coding agent jobs data from the service and updates the tree.
     * Displays loading status and handles success/error states.
     * Delegates to specialized managers for specific functionality.
     * Automatically starts polling for status updates when jobs refresh succeeds.
     * Does NOT automatically start polling on failure.
     */
    fun refreshJobs() {
        treeManager.displayMessage(Constants.LOADING_JOBS_MESSAGE)
        
        // Set before the coroutine starts so a poll tick arriving before the fetch finishes
        // already sees the flag and skips its update.
        refreshingJobs = true
        coroutineScope.launch(Dispatchers.IO) {
            val result = service.searchCodingAgentJobs()
            
            withContext(Dispatchers.EDT) {
                result.onSuccess { uiData ->
                    treeManager.refreshJobsTree(uiData)
                    
                    // Initialize status manager state after first successful job fetch
                    statusManager.refreshLastKnownStatus(uiData.pullRequests)
                    pollingManager.startStatusPolling {
                        notifyJobUpdates()
                    }
                }.onFailure { error ->
                    val customErrorMessage = buildErrorMessage(error)
                    treeManager.displayMessage("Failed to load jobs: $customErrorMessage")
                    
                    // Stop polling if it was already running
                    if (pollingManager.isPolling()) {
                        log.warn("Job loading failed, stopping automatic polling")
                        pollingManager.stopPolling()
                    }
                }
                // Cleared on the EDT after either branch has updated the tree, so polling resumes
                // only once the refreshed data is displayed.
                refreshingJobs = false
            }
        }
    }

    /**
     * Cancels a coding agent job for the given pull request.
     * Makes an API call to cancel the job and shows appropriate success or error messages.
     */
    private fun cancelCodingAgentJob(pr: GitHubPullRequest) {
        coroutineScope.launch(Dispatchers.IO) {
            try {
                val result = service.cancelCodingAgentJob(
                    pullRequestId = pr.id,
                    repoOwner = pr.repository.owner.login,
                    repoName = pr.repository.name
                )
                
                withContext(Dispatchers.EDT) {
                    result.onSuccess { response ->
                        if (response.success) {
                            showCancelJobSuccessMessage(pr)
                        } else {
                            // A failed response with no message still produces a readable
                            // notification.
                            val errorMessage = response.message ?: "Unknown error occurred"
                            showCancelJobErrorMessage(pr, errorMessage)
                        }
                    }.onFailure { error ->
                        val errorMessage = error.message ?: "Unknown error"
                        showCancelJobErrorMessage(pr, errorMessage)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.EDT) {
                    showCancelJobErrorMessage(pr, e.message ?: "Unknown error")
                    log.warn("Failed to cancel coding agent job for PR #${pr.number}", e)
                }
            }
        }
    }
    
    /**
     * Shows a success message when a coding agent job is successfully canceled.
     * 
     * @param pr The pull request whose job was canceled
     */
    
    internal fun showCancelJobSuccessMessage(pr: GitHubPullRequest) {
        CopilotNotificationUtils.showInfo(project, "Successfully canceled job for PR #${pr.number}: ${pr.title}", timeoutMs = Constants.NOTIFICATION_TIMEOUT_MS)
    }
    
    /**
     * Shows an error message when a coding agent job cancellation fails.
     * 
     * @param pr The pull request whose job cancellation failed
     * @param errorMessage The error message describing what went wrong
     */
    
    internal fun showCancelJobErrorMessage(pr: GitHubPullRequest, errorMessage: String) {
        CopilotNotificationUtils.showError(project, "Failed to cancel job for PR #${pr.number}: $errorMessage", timeoutMs = Constants.NOTIFICATION_TIMEOUT_MS)
    }

    internal fun buildErrorMessage(error: Throwable): String {
        // Combine messages from the first maxDepth causes in the error chain for better diagnostics
        val maxDepth = 5
        // The depth limit is applied before nulls are dropped, so causes without a message still
        // count toward the five. For example, a chain of "timeout" then a null-message cause then
        // "refused" gives "timeout\nrefused". The limit also bounds a cause chain that loops back
        // on itself.
        val messages = generateSequence(error) { it.cause }
            .take(maxDepth)
            .mapNotNull { it.message }
            .toList()
        // Reached when every inspected cause has a null message.
        return if (messages.isEmpty()) "Unknown error" else messages.joinToString("\n")
    }

    /**
     * The coroutine scope belongs to the caller and is not cancelled here. Only polling and the
     * icon manager are shut down.
     */
    override fun dispose() {
        pollingManager.stopPolling()
        toolWindowIconManager.dispose()
    }
}
