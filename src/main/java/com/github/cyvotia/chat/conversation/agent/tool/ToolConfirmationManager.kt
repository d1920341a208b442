package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.utils.SensitiveToolAutoAllowKey
import com.github.cyvotia.util.AcknowledgeTokenProvider
import com.github.cyvotia.util.ResponseManager
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

/**
 * Supports confirmation of tool execution.
 */
@Service(Service.Level.APP)
class ToolConfirmationManager(
    private val coroutineScope: CoroutineScope
) {
    // Response manager for synchronizing responses to confirmation requests
    private val responseManager by lazy {
        // The manager is created and started on first use, with the service's coroutine scope.
        ResponseManager<ToolInvocationIdentifier, UserToolConfirmationDecision>(coroutineScope).also {
            it.startup()
        }
    }

    /**
     * The service is looked up on every access rather than held.
     */
    private val acknowledgeTokenProvider: AcknowledgeTokenProvider
        get() = service<AcknowledgeTokenProvider>()

    // Map to store confirmation decisions.
    private val confirmationCache = mutableMapOf<ToolInvocationIdentifier, UserToolConfirmationDecision>()

    // Track which MCP servers have been approved for tool calls in each conversation.
    private val sessionApprovedServersForTools = mutableMapOf<String, MutableSet<String>>()
    /**
     * These are kept apart from the tool-call approvals, so approving a server's tools never
     * approves its sampling requests, and the reverse.
     */
    private val sessionApprovedServersForSampling = mutableMapOf<String, MutableSet<String>>()

    // Track which Project corresponds to each conversation ID for session-based approvals.
    private val conversationProjects = mutableMapOf<String, Project>()

    // In-memory store for session-scoped sensitive tool auto-allow decisions
    private val sensitiveAutoAllowDecisions: MutableSet<SensitiveToolAutoAllowKey> = ConcurrentHashMap.newKeySet()

    companion object {
        // Regex patterns for extracting MCP server info from titles
        private val toolCallPattern = Regex("""Confirm MCP Tool: .+ - (.+)\(MCP Server\)""")
        // For example, Allow MCP tools from "srv" to make LLM requests? captures srv.
        private val samplingPattern = Regex("""Allow MCP tools from "(.+)" to make LLM requests\?""")

        enum class ApprovalType {
            TOOL_CALL,
            SAMPLING
        }

        fun getInstance(): ToolConfirmationManager = service()

        /**
         * Extract MCP server name from a ToolConfirmationRequest title.
         * Supports both tool call confirmations and sampling requests.
         */
        fun extractMcpServerName(request: ToolConfirmationRequest): String? {
            return extractMcpInfo(request)?.first
        }

        /**
         * Extract MCP server name and approval type from a ToolConfirmationRequest title.
         */
        internal fun extractMcpInfo(request: ToolConfirmationRequest): Pair<String, ApprovalType>? {
            val title = request.title

            // Check for MCP Tool confirmation patterns
            val toolMatch = toolCallPattern.find(title)
            // The tool-call pattern is tried first, so a title matching both patterns counts as
            // TOOL_CALL.
            if (toolMatch != null) {
                // The greedy first .+ makes the group start after the last " - ". For example,
                // "Confirm MCP Tool: read - files (MCP Server)" yields "files" once the trailing
                // space is trimmed.
                return Pair(toolMatch.groupValues[1].trim(), ApprovalType.TOOL_CALL)
            }

            // Check for Sampling request patterns
            val samplingMatch = samplingPattern.find(title)
            if (samplingMatch != null) {
                return Pair(samplingMatch.groupValues[1].trim(), ApprovalType.SAMPLING)
            }

            return null
        }
    }

    /**
     * Handle tool confirmation request
     */
    suspend fun acquireConfirmation(request: ToolConfirmationRequest) : UserToolConfirmationDecision? {
        // Extract MCP server info from request title
        // Format for tool calls: "Confirm MCP Tool: [ToolName] - [ServerName](MCP Server)"
        // Format for sampling: Allow MCP tools from "ServerName" to make LLM requests?
        val mcpInfo = extractMcpInfo(request)

        if (mcpInfo != null) {
            val (mcpServerName, approvalType) = mcpInfo
            val isAlreadyApproved = isServerApprovedForSession(request.conversationId, mcpServerName, approvalType)
            if (isAlreadyApproved) {
                // Get the Project for this conversation
                val project = synchronized(conversationProjects) {
                    conversationProjects[request.conversationId]
                }
                // A session approval only short-circuits when a Project was recorded for the
                // conversation. Without one, the request falls through and the user is asked
                // again.
                if (project != null) {
                    return UserToolConfirmationDecision.Accepted(project)
                }
            }
        }

        // Token is closed once the acknowledgement wait finishes
        val token = acknowledgeTokenProvider.createToken()
        application.messageBus.syncPublisher(ToolConfirmationListener.TOPIC)
            .onToolConfirmationRequest(request, token)

        // If no handler responded within the timeout, don't wait for user response
        if (!token.use { it.awaitAcknowledge(1000L) }) {
            return null
        }

        // Sampling requests wait at most one minute for a response; other requests use the default wait.
        val isSamplingRequest = mcpInfo?.second == ApprovalType.SAMPLING
        val requestIdentifier = request.identifier
        val decision = if (isSamplingRequest) {
            // A null result here means the 60000 ms wait ran out, which leads to the timeout
            // branch below.
            responseManager.awaitResponseOrNull(requestIdentifier, 60000L.milliseconds)
        } else {
            responseManager.awaitResponse(requestIdentifier)
        }

        if (decision != null) {
            synchronized(confirmationCache) {
                // The decision is kept so the caller can fetch it with
                // getToolConfirmationDecision.
                confirmationCache[request.identifier] = decision
            }

            // Store Project for this conversation for later use
            decision.project?.let { project ->
                synchronized(conversationProjects) {
                    // This is remembered so later session-approved requests in this conversation
                    // can be accepted with this Project.
                    conversationProjects[request.conversationId] = project
                }
            }

            // Track session approval for decisions accepted for the session
            if (decision is UserToolConfirmationDecision.AcceptedForSession) {
                // Titles that match neither pattern default to TOOL_CALL. The server name is taken
                // from the decision, not from the title.
                val approvalType = mcpInfo?.second ?: ApprovalType.TOOL_CALL
                addApprovedServerForSession(
                    request.conversationId,
                    decision.mcpServerName,
                    approvalType
                )
            }

            return decision
        } else {
            // Timeout: notify listeners
            application.messageBus.syncPublisher(ToolConfirmationListener.TOPIC)
                .onToolConfirmationTimeout(request.identifier)
            // The TimedOut result is cached too, so a later getToolConfirmationDecision reports
            // the timeout rather than null.
            return UserToolConfirmationDecision.TimedOut.also { decision ->
                synchronized(confirmationCache) {
                    confirmationCache[request.identifier] = decision
                }
            }
        }
    }

    /**
     * Get cached confirmation decision
     */
    fun getToolConfirmationDecision(
        requestIdentifier: ToolInvocationIdentifier
    ): UserToolConfirmationDecision? {
        // Clear the cached decision without removing the awaiter
        return synchronized(confirmationCache) {
            // Reading removes the entry, so each decision can be fetched only once; a second call
            // returns null.
            confirmationCache.remove(requestIdentifier)
        }
    }

    /**
     * Accept a tool execution request.
     */
    suspend fun accept(requestIdentifier: ToolInvocationIdentifier, project: Project) {
        responseManager.sendResponse(
            requestIdentifier,
            UserToolConfirmationDecision.Accepted(project)
        )
    }


    /**
     * Accept a confirmation request without showing it, e.g. when its sensitive-file rule is
     * already auto-allowed.
     */
    suspend fun acceptConfirmation(request: ToolConfirmationRequest, project: Project) {
        accept(request.identifier, project)
    }

    /**
     * Accept a tool execution request and allow the MCP server for the rest of the session.
     */
    suspend fun acceptForSession(requestIdentifier: ToolInvocationIdentifier, project: Project, mcpServerName: String) {
        responseManager.sendResponse(
            requestIdentifier,
            UserToolConfirmationDecision.AcceptedForSession(project, mcpServerName)
        )
    }

    /**
     * Dismiss a tool execution request. This does NOT remove the awaiter.
     */
    suspend fun dismiss(requestIdentifier: ToolInvocationIdentifier, project: Project) {
        responseManager.sendResponse(
            requestIdentifier,
            UserToolConfirmationDecision.Dismissed(project)
        )
    }

    /**
     * Cancel the awaiting job for a tool execution request.
     */
    fun cancelAwaitingJob(requestIdentifier: ToolInvocationIdentifier) {
        // Cancellation is launched and not awaited, so this returns before the job is cancelled.
        coroutineScope.launch {
            responseManager.cancelAwaitingJob(requestIdentifier)
        }
    }

    // --- Session-scoped sensitive tool MCP auto-allow ---

    /**
     * Remember that the given [SensitiveToolAutoAllowKey] should be auto-allowed
     * for the remainder of the current conversation.
     */
    fun rememberSensitiveAutoAllow(key: SensitiveToolAutoAllowKey) {
        sensitiveAutoAllowDecisions.add(key)
    }

    /**
     * Returns `true` if the given [SensitiveToolAutoAllowKey] has been auto-allowed
     * in the current conversation session.
     */
    fun isSensitiveAutoAllowed(key: SensitiveToolAutoAllowKey): Boolean {
        return sensitiveAutoAllowDecisions.contains(key)
    }

    /**
     * Clear all sensitive tool auto-allow decisions scoped to the given [conversationId].
     */
    fun clearSensitiveAutoAllow(conversationId: String) {
        // Only the in-memory session entries are removed; workspace-level allowances stored in
        // project properties stay.
        sensitiveAutoAllowDecisions.removeIf { it.conversationId == conversationId }
    }

    // --- Session-based per-MCP-server approval ---

    /**
     * Clear the project and approved MCP servers for a conversation.
     */
    fun clearConversationData(conversationId: String) {
        // Each map is locked on its own, so the three removals are not atomic as a group.
        synchronized(conversationProjects) {
            conversationProjects.remove(conversationId)
        }
        synchronized(sessionApprovedServersForTools) {
            sessionApprovedServersForTools.remove(conversationId)
        }
        synchronized(sessionApprovedServersForSampling) {
            sessionApprovedServersForSampling.remove(conversationId)
        }
    }

    private fun isServerApprovedForSession(conversationId: String, serverName: String, approvalType: ApprovalType): Boolean {
        val approvedMap = when (approvalType) {
            ApprovalType.TOOL_CALL -> sessionApprovedServersForTools
            ApprovalType.SAMPLING -> sessionApprovedServersForSampling
        }
        // The map itself is the lock, the same object that addApprovedServerForSession locks.
        return synchronized(approvedMap) {
            approvedMap[conversationId]?.contains(serverName) == true
        }
    }

    private fun addApprovedServerForSession(conversationId: String, serverName: String, approvalType: ApprovalType) {
        val approvedMap = when (approvalType) {
            ApprovalType.TOOL_CALL -> sessionApprovedServersForTools
            ApprovalType.SAMPLING -> sessionApprovedServersForSampling
        }
        synchronized(approvedMap) {
            approvedMap.getOrPut(conversationId) { mutableSetOf() }.add(serverName)
        }
    }


    /**
     * Remember that the given tool should be always allowed for this workspace.
     */
    fun rememberSensitiveWorkspaceAutoAllow(project: Project, key: SensitiveToolAutoAllowKey) {
        val propertyKey = getWorkspacePropertyKey(key)
        // The allowance is stored in the project's properties, so it outlasts the conversation,
        // unlike the in-memory session set.
        PropertiesComponent.getInstance(project).setValue(propertyKey, true)
    }

    /**
     * Returns `true` if the given tool in this workspace should be always allowed.
     */
    fun isSensitiveWorkspaceAutoAllowed(project: Project, key: SensitiveToolAutoAllowKey): Boolean {
        val propertyKey = getWorkspacePropertyKey(key)
        return PropertiesComponent.getInstance(project).getBoolean(propertyKey, false)
    }

    private fun getWorkspacePropertyKey(key: SensitiveToolAutoAllowKey): String {
        // Replace dots and spaces in the key parts with underscores.
        val safeTool = key.toolName.replace(".", "_")
        // For example, tool "fs.write" with rule "Edit file.txt" gives
        // "copilot.sensitive.allow.fs_write.Edit_file_txt".
        val safeRule = key.ruleDescription.replace(" ", "_").replace(".", "_")
        return "copilot.sensitive.allow.$safeTool.$safeRule"
    }
}
