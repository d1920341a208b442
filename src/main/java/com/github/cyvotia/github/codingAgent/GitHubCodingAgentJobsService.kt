/*
 * Wraps three Copilot agent commands as suspend calls that return Kotlin Result values: searching
 * open pull requests authored by Copilot, listing a pull request's changed files, and cancelling a
 * coding agent job. Each method follows the same path. It checks GitHub sign-in and returns a
 * failure without contacting the agent if the user is signed out. Otherwise, on the IO dispatcher,
 * it sends a command to the agent process and blocks on the returned promise for up to thirty
 * seconds. A null reply, a timeout or any other Exception each becomes a failure with its own
 * message, so callers handle these cases through the Result rather than through thrown exceptions.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.github.GitHubService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.platform.utils.dir
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Project-level service to manage GitHub Copilot coding agent jobs.
 * Requests are sent to the Copilot agent process.
 */
@Service(Service.Level.PROJECT)
class GitHubCodingAgentJobsService(private val project: Project) {

    /**
     * All three collaborators are lazy, so they are resolved on first use and not when the project
     * service is constructed.
     */
    private val log: Logger by lazy { Logger<GitHubCodingAgentJobsService>() }
    private val githubService by lazy { GitHubService.getInstance() }
    private val agentService: CopilotAgentProcessService by lazy { CopilotAgentProcessService.getInstance() }

    companion object {
        // Timeout for agent requests in milliseconds
        private const val DEFAULT_TIMEOUT_MILLIS = 30_000L

        fun getInstance(project: Project): GitHubCodingAgentJobsService = project.service()
    }

    /**
     * Search for GitHub coding agent jobs (PRs) through the agent's search command.
     * Returns the search response with the found pull requests.
     */
    suspend fun searchCodingAgentJobs(): Result<SearchGitHubPRCommandResponse> {
        // The early sign-in return skips the agent call entirely; otherwise the value of the
        // withContext block becomes the result of this try expression.
        return try {
            // Check authentication before attempting the request
            val isSignedIn = githubService.isSignedIn()
            if (!isSignedIn) {
                val message = "Not signed in to GitHub Copilot. Please sign in and refresh to view coding agent jobs."
                return Result.failure(Exception(message))
            }

            // The backslashes escape the dollar signs, so ${owner}, ${repository} and ${user} stay
            // as literal text in the query. Nothing in this class fills them in before the query
            // is sent.
            val repository = "\${owner}/\${repository}"
            // For example, the query becomes repo:${owner}/${repository} is:open author:@copilot
            // involves:${user} is:pull-request.
            val query = "repo:$repository is:open author:@copilot involves:\${user} is:pull-request"
            log.info("Searching for GitHub coding agent jobs with query: $query")

            // blockingGet parks the thread until the agent answers, so the wait is moved off the
            // caller's dispatcher onto IO threads.
            withContext(Dispatchers.IO) {
                // project.dir may be null, in which case a null workspace folder is passed along
                // in the command.
                val workspaceFolder = project.dir?.uri
                val promise = agentService.executeCommand(SearchGitHubPRCommand(query, workspaceFolder))
                try {
                    // The 30,000 ms constant fits in an Int, so toInt loses nothing. A
                    // TimeoutException is handled just below, while anything else thrown here
                    // reaches the outer catch.
                    val prList = promise.blockingGet(DEFAULT_TIMEOUT_MILLIS.toInt(), TimeUnit.MILLISECONDS)
                    // A reply that completes with null is treated as a failure instead of an empty
                    // success.
                    if (prList != null) {
                        log.info("Search coding agent job completed successfully, found ${prList.pullRequests.size} pull requests")
                        Result.success(prList)
                    } else {
                        val message = "Null result when search coding agent job"
                        log.warn(message)
                        Result.failure(Exception(message))
                    }
                } catch (e: java.util.concurrent.TimeoutException) {
                    // The timeout message is written for the user and suggests a refresh, unlike
                    // the generic message from the outer catch.
                    val message = "Search coding agent job timed out after ${DEFAULT_TIMEOUT_MILLIS}ms. Click refresh to try again."
                    log.warn(message)
                    Result.failure(Exception(message, e))
                }
            }
        } catch (e: Exception) {
            // This wraps any Exception not handled above, such as a failure to build or send the
            // command, keeping the original as the cause.
            val message = "Unexpected error when search coding agent jobs"
            log.warn(message, e)
            Result.failure(Exception(message, e))
        }
    }

    /**
     * List changed files for a given pull request through the agent's changed files command.
     * Returns a list of GitHubChangedFile objects.
     */
    suspend fun listChangedFiles(
        pullRequestNumber: Int,
        repoOwner: String,
        repoName: String,
    ): Result<List<GitHubChangedFile>> {
        return try {
            // Check authentication before attempting the request
            val isSignedIn = githubService.isSignedIn()
            if (!isSignedIn) {
                val message = "Not signed in to GitHub Copilot. Please sign in and refresh to view changed files."
                return Result.failure(Exception(message))
            }

            log.info("Listing changed files for PR #$pullRequestNumber in $repoOwner/$repoName")

            // This method follows the same blocking-on-IO pattern as the search, but the command
            // carries the pull request number plus the owner and repository names.
            withContext(Dispatchers.IO) {
                val promise = agentService.executeCommand(
                    ListPrChangedFilesCommand(
                        pullRequestNumber = pullRequestNumber,
                        repoOwner = repoOwner,
                        repoName = repoName
                    )
                )
                try {
                    val changedFilesResponse = promise.blockingGet(DEFAULT_TIMEOUT_MILLIS.toInt(), TimeUnit.MILLISECONDS)
                    if (changedFilesResponse != null) {
                        log.info("List changed files completed successfully, found ${changedFilesResponse.files.size} changed files for PR #$pullRequestNumber")
                        // Only the files list is returned; the rest of the response object is not
                        // passed on.
                        Result.success(changedFilesResponse.files)
                    } else {
                        val message = "Null result when listing changed files for PR #$pullRequestNumber"
                        log.warn(message)
                        Result.failure(Exception(message))
                    }
                } catch (e: java.util.concurrent.TimeoutException) {
                    val message = "List changed files timed out after ${DEFAULT_TIMEOUT_MILLIS}ms for PR #$pullRequestNumber. Click refresh to try again."
                    log.warn(message)
                    Result.failure(Exception(message, e))
                }
            }
        } catch (e: Exception) {
            val message = "Unexpected error when listing changed files for PR #$pullRequestNumber"
            log.warn(message, e)
            Result.failure(Exception(message, e))
        }
    }

    /**
     * Cancel an active GitHub Copilot coding agent job for the pull request.
     */
    suspend fun cancelCodingAgentJob(
        pullRequestId: Long,
        repoOwner: String,
        repoName: String,
    ): Result<CancelCodingAgentCommandResponse> {
        // Cancellation is identified by a Long pullRequestId rather than the Int pull request
        // number used when listing files.
        return try {
            // Check authentication before attempting the request
            val isSignedIn = githubService.isSignedIn()
            if (!isSignedIn) {
                val message = "Not signed in to GitHub Copilot. Please sign in and try again."
                return Result.failure(Exception(message))
            }

            log.info("Canceling GitHub coding agent job for PR ID: $pullRequestId")
            withContext(Dispatchers.IO) {
                val promise = agentService.executeCommand(
                    CancelCodingAgentCommand(
                        pullRequestId = pullRequestId,
                        repoOwner = repoOwner,
                        repoName = repoName
                    )
                )
                try {
                    // Unlike the other two methods, this one returns the whole agent response as
                    // the success value, without unpacking any of its fields.
                    val cancelResponse = promise.blockingGet(DEFAULT_TIMEOUT_MILLIS.toInt(), TimeUnit.MILLISECONDS)
                    if (cancelResponse != null) {
                        log.info("Cancel coding agent job completed successfully for PR ID: $pullRequestId")
                        Result.success(cancelResponse)
                    } else {
                        val message = "Null result when canceling coding agent job for PR ID: $pullRequestId"
                        log.warn(message)
                        Result.failure(Exception(message))
                    }
                } catch (e: java.util.concurrent.TimeoutException) {
                    // On timeout the cancel may or may not have taken effect; this code only
                    // reports that no reply arrived within the limit.
                    val message = "Cancel coding agent job timed out after ${DEFAULT_TIMEOUT_MILLIS}ms for PR ID: $pullRequestId. Please try again."
                    log.warn(message)
                    Result.failure(Exception(message, e))
                }
            }
        } catch (e: Exception) {
            // The pull request ID is included so the log line and the failure message can be
            // matched to the request that failed.
            val message = "Unexpected error when canceling coding agent job for PR ID: $pullRequestId"
            log.warn(message, e)
            Result.failure(Exception(message, e))
        }
    }
}
