package com.github.cyvotia.context.group

import com.github.cyvotia.chat.conversation.agent.rpc.command.LanguageModelTool
import com.github.cyvotia.chat.conversation.agent.tool.ConversationToolService
import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.context.references.components.ToolReferenceComponent
import com.github.cyvotia.mcp.McpTool
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.util.JsonUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.util.Locale
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest

/**
 * Represents a grouping of tools: built-in tools first, then the tools of each MCP server.
 */
class Tools(
    private val project: Project,
    private val getCurrentContextFiles: () -> Set<String>
) : Group {

    override val id: String = "mcp-tools"
    override val displayName: String = "MCP Tools"
    override val icon: Icon = AllIcons.General.ExternalTools

    private val mcpToolsService = MCPToolsService.getInstance()
    private val log: Logger = GitHubLogger(Tools::class.java)
    private val conversationToolService = ConversationToolService.getInstance()
    /**
     * Stays null until setDataChangeListener is called, so flow emissions before then notify
     * nobody.
     */
    private var dataChangeListener: (() -> Unit)? = null

    init {
        // Subscribe to MCP tools changes to notify UI
        CoroutineScope(Dispatchers.Main).launch {
            // collectLatest cancels an unfinished notification when a newer tool list arrives, so
            // only the latest change reaches the listener.
            mcpToolsService.mcpTools.collectLatest {
                withContext(Dispatchers.EDT) {
                    dataChangeListener?.invoke()
                }
            }
        }
    }

    fun setDataChangeListener(listener: () -> Unit) {
        this.dataChangeListener = listener
        // Immediately invoke to populate initial data
        listener()
    }

    /**
     * Flattening keeps the map's insertion order: built-in items first, then each server's items
     * in the order the servers were listed.
     */
    override suspend fun search(query: String): List<LookupItem> {
        val grouped = searchGrouped(query)
        return grouped.values.flatten()
    }

    suspend fun searchGrouped(query: String): Map<String, List<LookupItem>> {
        val servers = mcpToolsService.mcpTools.value
        val builtIn = conversationToolService.builtInTools

        // With no servers and no built-in tools, no filtering is done, whatever the query.
        if (servers.isEmpty() && builtIn.isEmpty()) {
            log.debug("McpTools.searchGrouped query='${query}' groups=0 tools=0 (no servers or built-in tools)")
            return emptyMap()
        }

        // A blank or whitespace-only query counts as no query, and every enabled, non-excluded
        // tool is then listed.
        val normalizedQuery = query.trim()
        val hasQuery = normalizedQuery.isNotEmpty()
        val locale = Locale.getDefault()
        // Names and descriptions are lowered with this same locale, so the contains checks compare
        // like with like.
        val lowerQuery = if (hasQuery) normalizedQuery.lowercase(locale) else ""
        // Read once per search and reused for every tool.
        val excludedUris = getExcludedUris()

        val groups =
            mutableMapOf<String, List<LookupItem>>()

        // --- Built-in tools group (placed first) ---
        val builtInItems: List<LookupItem> = builtIn.asSequence()
            .filter { tool ->
                try {
                    // A tool whose isEnabled throws is treated as disabled, so one faulty tool
                    // cannot abort the whole search.
                    tool.isEnabled
                } catch (e: Exception) {
                    log.warn("Skipping built-in tool due to isEnabled() error: built-in/${tool.name} - ${e.message}")
                    false
                }
            }
            .mapNotNull { tool ->
                try {
                    if (!matchesBuiltInQuery(hasQuery, lowerQuery, tool, locale)) return@mapNotNull null
                    val syntheticPath = "tool://built-in/${tool.name}"
                    if (syntheticPath in excludedUris) return@mapNotNull null
                    // A null description becomes an empty string, so formatDescription then shows
                    // only "built-in".
                    val toolDesc = tool.description ?: ""
                    LookupItem(
                        id = "tool:built-in:${tool.name}",
                        displayName = tool.name,
                        description = formatDescription("built-in", toolDesc),
                        icon = AllIcons.General.ExternalTools,
                        data = McpToolSelection(
                            serverName = "built-in",
                            toolName = tool.name,
                            description = if (toolDesc.isBlank()) "" else toolDesc
                        )
                    )
                } catch (e: Exception) {
                    // A failure drops only this tool; the other tools still appear.
                    log.warn("Error constructing LookupItem for built-in tool ${tool.name}: ${e.message}")
                    null
                }
            }
            .sortedBy { it.displayName.lowercase(locale) }
            .toList()
        if (builtInItems.isNotEmpty()) {
            // Groups with no surviving tools are left out, so the map never holds an empty list.
            groups["Built-in"] = builtInItems
        }

        // --- MCP servers tools ---
        servers.forEach { server ->
            val serverNameLower = server.name.lowercase(locale)
            val items = server.tools.asSequence()
                .filter { tool ->
                    try {
                        tool.isEnabled
                    } catch (e: Exception) {
                        log.warn("Skipping tool due to isEnabled() error: ${server.name}/${tool.name} - ${e.message}")
                        false
                    }
                }
                .mapNotNull { tool ->
                    try {
                        // Matching the server name lets a query such as git list every enabled
                        // tool of a server named github.
                        if (!matchesQuery(hasQuery, lowerQuery, serverNameLower, tool, locale)) return@mapNotNull null
                        val syntheticPath = "tool://${server.name}/${tool.name}"
                        if (syntheticPath in excludedUris) return@mapNotNull null
                        val toolDesc = tool.description
                        LookupItem(
                            id = "tool:${server.name}:${tool.name}",
                            displayName = tool.name,
                            description = formatDescription(server.name, toolDesc),
                            icon = AllIcons.General.ExternalTools,
                            data = McpToolSelection(
                                serverName = server.name,
                                toolName = tool.name,
                                description = if (toolDesc.isBlank()) "" else toolDesc
                            )
                        )
                    } catch (e: Exception) {
                        log.warn("Error constructing LookupItem for tool ${server.name}/${tool.name}: ${e.message}")
                        null
                    }
                }
                .sortedBy { it.displayName.lowercase(locale) }
                .toList()

            if (items.isNotEmpty()) {
                // The server name is the key, so a later server with the same name replaces the
                // earlier one's entry.
                groups[server.name] = items
            }
        }

        // Sums only the items kept, after filtering and exclusion.
        val totalToolCount = groups.values.sumOf { it.size }
        log.debug("McpTools.searchGrouped query='${normalizedQuery}' groups=${groups.size} tools=${totalToolCount} (servers=${servers.size} builtIn=${builtIn.size})")
        return groups
    }

    private fun matchesBuiltInQuery(
        hasQuery: Boolean,
        lowerQuery: String,
        tool: LanguageModelTool,
        locale: Locale
    ): Boolean {
        if (!hasQuery) return true
        val nameMatch = tool.name.lowercase(locale).contains(lowerQuery)
        // A tool without a description can match only by name.
        val descriptionMatch = tool.description?.lowercase(locale)?.contains(lowerQuery) ?: false
        return nameMatch || descriptionMatch
    }

    private fun matchesQuery(
        hasQuery: Boolean,
        lowerQuery: String,
        serverNameLower: String,
        tool: McpTool,
        locale: Locale
    ): Boolean {
        if (!hasQuery) return true
        val nameMatch = tool.name.lowercase(locale).contains(lowerQuery)
        val descriptionMatch = tool.description?.lowercase(locale)?.contains(lowerQuery) ?: false
        // Unlike the built-in check, a match on the server name alone makes the tool match.
        val serverMatch = serverNameLower.contains(lowerQuery)
        return nameMatch || descriptionMatch || serverMatch
    }

    private fun formatDescription(serverName: String, description: String?): String =
        when {
            // ("github", null) yields "github", and ("github", "Search issues") yields "github -
            // Search issues".
            description.isNullOrBlank() -> serverName
            else -> "$serverName - $description"
        }

    override fun handleSelection(item: LookupItem, callback: (VirtualFile) -> Unit) {
        val data = item.data
        // Items whose data is not a tool selection are ignored, and the callback is not called.
        if (data !is McpToolSelection) return

        val payload = mapOf(
            "server" to data.serverName,
            "tool" to data.toolName,
            "description" to data.description
        )
        // The JSON holds the server, tool and description keys, with a trailing newline.
        val content = JsonUtils.toJson(payload) + "\n"

        // Create a read-only virtual file named after the tool with a .tool-type extension
        val virtualFile = LightVirtualFile("${data.toolName}.tool-type", content)
        // Marked not writable so the tool reference cannot be edited as text.
        virtualFile.isWritable = false

        // Store MCP tool information in virtual file user data using ToolReferenceComponent keys
        virtualFile.putUserData(ToolReferenceComponent.MCP_TOOL_SERVER_KEY, data.serverName)
        virtualFile.putUserData(ToolReferenceComponent.MCP_TOOL_NAME_KEY, data.toolName)
        virtualFile.putUserData(ToolReferenceComponent.MCP_TOOL_DESCRIPTION_KEY, data.description)

        // Called once and synchronously with the new file.
        callback(virtualFile)
    }

    /**
     * Calls the supplier on each use, so exclusions follow the live set of context files.
     */
    override fun getExcludedUris(): Set<String> = getCurrentContextFiles()

    /**
     * Carried in LookupItem.data from search to handleSelection; a blank description is stored as
     * an empty string.
     */
    data class McpToolSelection(
        val serverName: String,
        val toolName: String,
        val description: String
    )
}
