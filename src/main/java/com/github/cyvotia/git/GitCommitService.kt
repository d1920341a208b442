package com.github.cyvotia.git

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.GitCommitGenerateCommand
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.lang.agent.rpc.JsonRpcErrorException
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.platform.utils.project
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsException

/**
 * Service for generating commit messages using LLM.
 * Coordinates between GitDiffService, git history extraction, and conversation client.
 */
@Service
class GitCommitService {
    private val log: Logger = GitHubLogger(GitCommitService::class.java)
    /**
     * One client per service instance; every generation request goes through it.
     */
    private val conversationClient = CopilotAgentConversationClient()

    /**
     * Looked up on each access rather than cached in a field.
     */
    private val gitDiffService: GitDiffService
        get() = GitDiffService.getInstance(project)

    private val gitMetadataService: GitMetadataService
        get() = GitMetadataService.getInstance(project)

    /**
     * Generate commit message based on captured commit data.
     * Returns the generated commit message or an error.
     *
     * @param capturedData The captured commit data containing changes to analyze
     * @return CommitMessageResult indicating success or failure
     */
    fun generateCommitMessage(capturedData: CapturedCommitData): CommitMessageResult {
        // This call sits outside the try below, so an exception rethrown by getChanges reaches the
        // caller instead of becoming an error result.
        return when (val diffResult = gitDiffService.getChanges(capturedData)) {
            is DiffResult.NoChanges -> {
                log.info("No changes available to generate commit message")
                // Every error result carries a key string; NoChanges and AllChangesOmitted get
                // their own keys so the two cases can be told apart.
                CommitMessageResult.Error("copilot.git.commit.generate.error.no.changes")
            }
            is DiffResult.AllChangesOmitted -> {
                log.info("All changes were omitted due to size limits")
                CommitMessageResult.Error("copilot.git.commit.generate.error.changes.too.large")
            }
            is DiffResult.Success -> {
                // Any failure from the history lookup or the request falls through to the catches
                // below, so a failed history query also fails generation.
                try {
                    // Get git history for context
                    val gitHistory = getRecentCommitMessages()

                    // Call LLM to generate commit message
                    val request =
                        GitCommitGenerateCommand(
                            changes = diffResult.diffs,
                            userCommits = gitHistory.user,
                            recentCommits = gitHistory.repository,
                            workspaceFolder = AgentWorkspaceFolders.asWorkspaceFolder(ProjectUtils.getBestProject())?.uri?.uri,
                        )
                    val promise = conversationClient.generateGitCommit(request)

                    // Wait for result with timeout
                    val response = promise.blockingGet(15000)
                    if (promise.isSuccess() && response != null) {
                        // Trimmed so surrounding whitespace in the response does not end up in the
                        // commit message.
                        CommitMessageResult.Success(response.commitMessage.trim())
                    } else {
                        log.warn("Failed to generate commit message: No response or unsuccessful")
                        CommitMessageResult.Error("copilot.git.commit.generate.error")
                    }
                } catch (e: JsonRpcErrorException) {
                    log.warn("JsonRpcErrorException during commit message generation", e)
                    // Special case for not authenticated error (error code 1000)
                    if (e.code == 1000) {
                        log.info("User not authenticated (error code 1000)")
                        CommitMessageResult.Error("openCopilot.notAuthenticatedError")
                    } else {
                        // Any code other than 1000 gets the same generic key as a missing
                        // response.
                        log.warn("JsonRpc error with code ${e.code}: ${e.message}")
                        CommitMessageResult.Error("copilot.git.commit.generate.error")
                    }
                } catch (e: Exception) {
                    // Also receives an ExecutionException from the pooled history query when it
                    // fails with something other than VcsException.
                    log.warn("Unexpected error during commit message generation", e)
                    CommitMessageResult.Error("copilot.git.commit.generate.error")
                }
            }
        }
    }

    /**
     * Each list holds at most 5 first lines and may be empty; both are empty whenever history
     * cannot be read.
     */
    private data class RecentCommitMessages(
        val repository: List<String>,
        val user: List<String>,
    )

    /**
     * Get repository and user commit messages from Git history.
     * Retrieves the first non-blank line of the 5 most recent commit messages from the repository
     * and of the 5 most recent ones by the current user, using the VCS history provider of the first VCS root.
     */
    private fun getRecentCommitMessages(): RecentCommitMessages {
        /**
         * Only the first VCS root is consulted; with no roots, or a root without a VCS, history is
         * empty rather than an error.
         */
        val vcsManager = ProjectLevelVcsManager.getInstance(project)
        val vcsRoot = vcsManager.allVcsRoots.firstOrNull() ?: return RecentCommitMessages(emptyList(), emptyList())
        val vcs = vcsRoot.vcs ?: return RecentCommitMessages(emptyList(), emptyList())
        // Get the current user's VCS username
        val currentUser = gitMetadataService.getCurrentUser()

        return try {
            val historyProvider =
                vcs.vcsHistoryProvider
                    ?: return RecentCommitMessages(
                        repository = emptyList(),
                        user = emptyList(),
                    )

            // The root path is passed as a directory, so history is requested for the root itself
            // rather than a single file.
            val vcsRootPath =
                vcsManager.allVcsRoots.firstOrNull()
                    ?: return RecentCommitMessages(emptyList(), emptyList())

            // File path at the VCS root for the history query
            val filePath = com.intellij.openapi.vcs.LocalFilePath(vcsRootPath.path.path, true)

            // Query commit history on a pooled thread and wait for it
            val app = ApplicationManager.getApplication()

            // Written on the pooled thread and read after get(); get() returns only after the task
            // finishes, so the write is visible. It stays null if the session or its revision list
            // is null or a VcsException is caught inside.
            var result: RecentCommitMessages? = null

            // get() blocks the calling thread with no timeout until the query finishes.
            app.executeOnPooledThread {
                try {
                    val session = historyProvider.createSessionFor(filePath)

                    if (session != null && session.revisionList != null) {
                        val commits = session.revisionList
                        // The first 5 revisions of the list; ones with a null or all-blank message
                        // are dropped, so fewer than 5 may remain. "\n \nFix bug\nbody" yields
                        // "Fix bug".
                        val repositoryMessages =
                            commits
                                .take(5)
                                .mapNotNull {
                                    it.commitMessage
                                        ?.lineSequence()
                                        ?.firstOrNull { line -> line.isNotBlank() }
                                }

                        result =
                            RecentCommitMessages(
                                repository = repositoryMessages,
                                user =
                                    currentUser?.let {
                                        // Scans the whole revision list, not just the first 5, so
                                        // user messages can be older than the repository ones.
                                        // Authors must equal currentUser exactly; a null user
                                        // gives an empty list.
                                        commits.asSequence()
                                            .filter { rev -> rev.author == currentUser }
                                            .take(5)
                                            .mapNotNull { rev ->
                                                rev.commitMessage
                                                    ?.lineSequence()
                                                    ?.firstOrNull { line -> line.isNotBlank() }
                                            }.toList()
                                    }
                                        ?: emptyList(),
                            )
                    }
                } catch (e: VcsException) {
                    log.warn("Failed to get recent commit messages", e)
                }
            }.get() // Block until execution completes

            result ?: RecentCommitMessages(emptyList(), emptyList())
        } catch (e: VcsException) {
            log.warn("Failed to get recent commit messages", e)
            RecentCommitMessages(emptyList(), emptyList())
        }
    }
}
