package com.github.cyvotia.context.group

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.context.LookupItem
import com.github.cyvotia.context.TemplateVariableDescriptor
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.mcp.McpResource
import com.github.cyvotia.mcp.McpResourceTemplate
import com.github.cyvotia.mcp.agent.rpc.command.McpReadResourceCommand
import com.github.cyvotia.mcp.agent.rpc.command.McpReadResourceResponse
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.util.UriTemplateUtils
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import java.util.Base64
import javax.swing.Icon
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * Group for MCP resources.
 *
 * Provides context completion for MCP resources from all connected MCP servers.
 * Resources are grouped by server - each server becomes a sub-group in the popup.
 */
class McpResources(
    private val project: Project,
    /** Provider for retrieving currently referenced context file URIs to exclude */
    private val getCurrentContextFiles: () -> Set<String>,
) : Group {

    /**
     * Represents a resource selection from a specific MCP server.
     */
    data class ResourceSelection(
        val serverName: String,
        val resource: McpResource,
    )

    /**
     * Represents a resource template selection from a specific MCP server.
     */
    data class TemplateSelection(
        val serverName: String,
        val template: McpResourceTemplate,
    )

    override val id = "mcp-resources"
    override val icon: Icon = CopilotIcons.McpResource
    override val displayName = "MCP Resources"

    private val mcpToolsService = MCPToolsService.getInstance()

    private var dataChangeListener: (() -> Unit)? = null

    // Indicate that this group supports grouped display (multiple sub-groups)
    val supportsGroupedDisplay: Boolean = true

    init {
        // Each emission of mcpTools notifies the listener on the EDT. collectLatest cancels a
        // notification still pending when a newer emission arrives, and an emission is dropped if
        // no listener is set yet.
        CoroutineScope(Dispatchers.Main).launch {
            mcpToolsService.mcpTools.collectLatest {
                withContext(Dispatchers.EDT) {
                    dataChangeListener?.invoke()
                }
            }
        }
    }

    fun setDataChangeListener(listener: () -> Unit) {
        dataChangeListener = listener
    }

    /**
     * The flattened list keeps server order, with each server's resources before its templates.
     */
    override suspend fun search(query: String): List<LookupItem> {
        // Flatten all grouped results
        return searchGrouped(query).values.flatten()
    }

    /**
     * Search for MCP resources and return them grouped by server.
     * Each MCP server becomes a separate group.
     */
    suspend fun searchGrouped(query: String): Map<String, List<LookupItem>> {
        return try {
            val servers = mcpToolsService.mcpTools.value

            if (servers.isEmpty()) {
                return emptyMap()
            }

            // Keeps server order for the sub-groups. Two servers with the same name share one key,
            // so the later one replaces the earlier.
            val serverGroups = LinkedHashMap<String, List<LookupItem>>()

            servers.forEach { server ->
                val items = mutableListOf<LookupItem>()

                // Add static resources
                (server.resources ?: emptyList()).forEach { resource ->
                    if (matchesQuery(resource.name, resource.description, query)) {
                        items.add(createResourceLookupItem(server.name, resource))
                    }
                }

                // Add resource templates
                (server.resourceTemplates ?: emptyList()).forEach { template ->
                    if (matchesQuery(template.name, template.description, query)) {
                        items.add(createTemplateLookupItem(server.name, template))
                    }
                }

                // Only add group if it has matching items
                if (items.isNotEmpty()) {
                    serverGroups[server.name] = items
                }
            }

            // If no matches at all, return empty map
            if (serverGroups.isEmpty() && servers.isNotEmpty()) {
                return emptyMap()
            }

            serverGroups
        } catch (e: Exception) {
            // Any failure while building results shows an empty popup rather than an error.
            emptyMap()
        }
    }

    private fun matchesQuery(name: String, description: String?, query: String): Boolean {
        // A blank query matches everything. Otherwise matching is a case-insensitive substring
        // test on the name, or on the description when present.
        if (query.isBlank()) return true
        val lowerQuery = query.lowercase()
        return name.lowercase().contains(lowerQuery) ||
                description?.lowercase()?.contains(lowerQuery) == true
    }

    private fun createResourceLookupItem(serverName: String, resource: McpResource): LookupItem {
        return LookupItem(
            id = "resource:$serverName:${resource.uri}",
            displayName = resource.name,
            description = "$serverName - ${resource.description ?: resource.uri}",
            icon = AllIcons.FileTypes.Any_type,
            data = ResourceSelection(serverName, resource)
        )
    }

    private fun createTemplateLookupItem(serverName: String, template: McpResourceTemplate): LookupItem {
        return LookupItem(
            id = "template:$serverName:${template.uriTemplate}",
            displayName = template.name,
            description = "$serverName - ${template.description ?: template.uriTemplate}",
            icon = AllIcons.Actions.Edit,
            data = TemplateSelection(serverName, template)
        )
    }

    override fun handleSelection(item: LookupItem, callback: (VirtualFile) -> Unit) {
        // Data of any other type is ignored, and the callback is not called.
        when (val data = item.data) {
            is ResourceSelection -> {
                readResourceContent(project, data.serverName, data.resource.uri, item.displayName, callback)
            }

            is TemplateSelection -> {
                // Templates selected here are read with their unexpanded URI template;
                // variable input is handled by handleTemplateSelection
                readResourceContent(project, data.serverName, data.template.uriTemplate, item.displayName, callback)
            }

            is VirtualFile -> {
                // If the data is already a virtual file, just use it
                callback(data)
            }
        }
    }

    /**
     * Handle selection for templates that need user input.
     * This is called when a template item needs variable values from the user.
     */
    fun handleTemplateSelection(
        item: LookupItem,
        callback: (VirtualFile) -> Unit,
        templateVariableHandler: ((String, String, List<TemplateVariableDescriptor>, String, (Map<String, String>) -> Unit) -> Unit)?,
    ) {
        when (val data = item.data) {
            is ResourceSelection -> {
                readResourceContent(project, data.serverName, data.resource.uri, item.displayName, callback)
            }

            is TemplateSelection -> {
                // Parse the template and get variables
                val templateInfo = UriTemplateUtils.parse(data.template.uriTemplate)

                // Convert to serializable format
                val variableDescriptors = templateInfo.variables.map {
                    TemplateVariableDescriptor(it.name, it.required)
                }

                // Without a handler, or when the template has no variables, the unexpanded
                // template string is sent as the URI.
                if (variableDescriptors.isNotEmpty() && templateVariableHandler != null) {
                    // Template has variables, ask user for values
                    templateVariableHandler.invoke(
                        data.template.name, // Display name
                        data.template.uriTemplate, // URI template (e.g., file:///{path})
                        variableDescriptors, // Template variables
                        data.serverName // Server name
                    ) { variableValues ->
                        // User provided values, expand the template
                        val expandedUri = UriTemplateUtils.expand(
                            data.template.uriTemplate,
                            templateInfo,
                            variableValues
                        )
                        // Runs only when the handler calls back. If the user supplies no values,
                        // nothing is read.
                        readResourceContent(project, data.serverName, expandedUri, item.displayName, callback)
                    }
                } else {
                    // No variables or no handler, just use the template as-is
                    readResourceContent(project, data.serverName, data.template.uriTemplate, item.displayName, callback)
                }
            }
        }
    }

    /**
     * Extract a resource name from a URI.
     * Examples:
     * - "file:///path/to/config.yaml" -> "config.yaml"
     * - "https://example.com/data/config.json" -> "config.json"
     * - "test-resource://simple-resource" -> "simple-resource"
     */
    internal fun extractResourceName(uri: String): String {
        val nameFromSlash = uri.substringAfterLast('/').substringAfterLast('\\')
        
        // With no '/' or '\\' in the URI, substringAfterLast returns the whole string, so "urn:x"
        // yields "urn:x". The colon fallback is reached only when the URI ends with a separator or
        // is empty.
        if (nameFromSlash.isNotEmpty()) {
            return nameFromSlash
        }

        val nameFromColon = uri.substringAfterLast(':')
        return nameFromColon.ifEmpty { "resource" }
    }

    /**
     * Read MCP resource content from the server.
     * This is an asynchronous method that fetches resources via the Agent.
     */
    private fun readResourceContent(
        project: Project,
        serverName: String,
        uri: String,
        displayName: String,
        callback: (VirtualFile) -> Unit,
    ) {
        // Waits for the agent on a background thread, and the callback or error dialog runs
        // on the EDT. Any failure below, including the empty-content check, ends in the
        // error dialog and the callback is never invoked.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Query the Agent for the resource content
                val agentService = CopilotAgentProcessService.getInstance()
                val response = agentService.executeCommand<McpReadResourceResponse>(
                    McpReadResourceCommand(serverName, uri)
                ).get()

                // Only the first content entry is used, and it must carry text or a blob. A null
                // response or empty contents list also lands here.
                if (response?.contents.isNullOrEmpty() || (response.contents[0].text == null && response.contents[0].blob == null)) {
                    throw Exception("Resource has no content: $uri")
                }

                val content = when {
                    response.contents[0].text != null -> response.contents[0].text ?: ""
                    response.contents[0].blob != null -> {
                        // For blob data, decode Base64 and assume UTF-8 text encoding
                        val blobData = response.contents[0].blob!!

                        // Invalid Base64 does not fail the read: the raw blob string becomes the
                        // file content instead. Non-UTF-8 bytes do not throw either, because
                        // String replaces malformed input.
                        try {
                            // Decode Base64
                            val base64Data = blobData.substringAfter("base64,", blobData).trim()
                            val decodedBytes = Base64.getDecoder().decode(base64Data)

                            // Try to decode as UTF-8 text (best effort)
                            String(decodedBytes, Charsets.UTF_8)
                        } catch (_: Exception) {
                            // If decoding fails, return raw data
                            blobData
                        }
                    }

                    else -> throw Exception("Unexpected content format")
                }


                val resourceName = extractResourceName(uri)
                // The file name is the resource name plus the lookup display name, e.g.
                // "config.yaml (Config)".
                val tempFile = LightVirtualFile("$resourceName ($displayName)", content)

                withContext(Dispatchers.EDT) {
                    callback(tempFile)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.EDT) {
                    Messages.showErrorDialog(
                        project,
                        "Failed to read MCP resource:\n\n${e.message}",
                        "MCP Resource Error"
                    )
                }
            }
        }
    }

    /**
     * Evaluated on every call, so the exclusions track the current context files.
     */
    override fun getExcludedUris(): Set<String> = getCurrentContextFiles()
}
