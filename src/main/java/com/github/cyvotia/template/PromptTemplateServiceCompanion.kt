/*
 * Serves prompt templates, MCP prompts and MCP argument completions to the chat UI. Server-side
 * templates come from the agent conversation client through a blocking call with a 20000 timeout.
 * That call runs whenever Copilot becomes ready and again on every getPromptTemplates call, and
 * each result replaces the shared map and goes to ChatPromptTemplateListener. MCP templates are
 * built locally from MCPToolsService state. getMcpPrompt flattens the agent's messages into one
 * text and sends image and resource content to AgentReferenceAdditionListener on the UI thread.
 * When a prompt can't be fetched, it returns the slash-command form instead.
 */
package com.github.cyvotia.template

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.agent.references.AgentReferenceAdditionListener
import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationTemplatesCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpCompletePromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.McpGetPromptCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolder
import com.github.cyvotia.github.feature.FeatureFlagManager
import com.github.cyvotia.lang.agent.lsp.AgentWorkspaceFolders
import com.github.cyvotia.mcp.tools.service.MCPToolsService
import com.github.cyvotia.platform.utils.ImageUtil
import com.github.cyvotia.platform.utils.ProjectUtils
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.status.onCopilotReady
import com.github.cyvotia.util.CopilotNotificationUtils
import com.intellij.openapi.application.ApplicationManager
import com.intellij.testFramework.LightVirtualFile

import io.ktor.util.collections.ConcurrentMap

import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class PromptTemplateServiceCompanion : PromptTemplateService {
    private val copilotAgentConversationClient = CopilotAgentConversationClient()
    /**
     * Each fetch replaces this map as a whole rather than changing its entries, so a reader holds
     * either the old map or the new one, never a half-filled one.
     */
    private var promptTemplates: ConcurrentMap<String, ConversationPromptTemplate> = ConcurrentMap()
    private val mcpToolsService = MCPToolsService.getInstance()
    private val log: Logger = GitHubLogger(PromptTemplateService::class.java)

    init {
        // Refresh the templates whenever Copilot becomes ready
        val subscription = onCopilotReady {
            promptTemplates = fetchPromptTemplates()
        }

        // Hands the plugin service a callback that removes the ready subscription, so later ready
        // events no longer trigger fetches.
        CopilotPluginService.register {
            subscription.unsubscribe()
        }

    }

    override fun getPromptTemplates(
        filter: String,
        scopes: List<PromptTemplateScope>,
    ): List<ConversationPromptTemplate> {
        // Refetches on every call and blocks the caller until the agent answers or the timeout
        // passes; a failed fetch leaves an empty map.
        promptTemplates = fetchPromptTemplates()
        val serverSide = if (filter.isNotEmpty()) {
            promptTemplates.filterCommands(filter)
        } else {
            promptTemplates.values.toList()
        }.filter { template ->
            scopes.isEmpty() || template.scopes.any { it in scopes.map(PromptTemplateScope::templateName) }
        }
        // Client-side templates are matched here with a case-insensitive substring test on id or
        // description, for example filter "pla" matches an id "explain".
        val clientSide = PromptTemplateService.CLIENT_SIDE_TEMPLATES
            .filter { t ->
                val matchesFilter = filter.isEmpty() || 
                    t.id.contains(filter, ignoreCase = true) ||
                    t.description.contains(filter, ignoreCase = true)
                val matchesScope = scopes.isEmpty() || 
                    t.scopes.any { scope -> scope in scopes.map(PromptTemplateScope::templateName) }
                matchesFilter && matchesScope
            }
        // Server templates come first; an id present in both lists is not deduplicated.
        return serverSide + clientSide
    }

    override fun getMcpPromptTemplates(
        filter: String,
        scopes: List<PromptTemplateScope>,
    ): List<ConversationPromptTemplate> {

        // Each prompt of each server becomes a template with id "mcp.<server>.<prompt>", for
        // example server "git" and prompt "commit" give "mcp.git.commit". A missing description
        // becomes empty and a missing title falls back to the prompt name.
        val mcpPromptTemplates = mcpToolsService.mcpTools.value.flatMap { server ->
            (server.prompts ?: emptyList()).map { prompt ->
                ConversationPromptTemplate(
                    id = "mcp.${server.name}.${prompt.name}",
                    description = prompt.description ?: "",
                    shortDescription = prompt.title ?: prompt.name,
                    scopes = listOf("chat-panel"),
                    arguments = prompt.arguments
                )
            }
        }

        // Unlike the server-side path, the filter here also checks shortDescription.
        val filteredPrompts = if (filter.isNotEmpty()) {
            mcpPromptTemplates.filter { template ->
                template.id.contains(filter, ignoreCase = true) ||
                template.description.contains(filter, ignoreCase = true) ||
                template.shortDescription.contains(filter, ignoreCase = true)
            }
        } else {
            mcpPromptTemplates
        }

        // Every MCP template has only the "chat-panel" scope, so a non-empty scopes list without
        // that name returns nothing.
        return filteredPrompts.filter { template ->
            scopes.isEmpty() || template.scopes.any { it in scopes.map(PromptTemplateScope::templateName) }
        }
    }

    override fun getMcpPrompt(serverName: String, promptName: String, arguments: Map<String, String>): String {
        val command = McpGetPromptCommand(
            serverName = serverName,
            promptName = promptName,
            arguments = arguments
        )
        // Numbers the image files made in this one call so their names stay distinct; it starts
        // again at zero on every call.
        val nextId = AtomicInteger(0)
    
        return try {

            // A null or empty message list falls through to the slash-command fallback below.
            copilotAgentConversationClient.getMcpPrompt(command).blockingGet(20000)?.takeIf { it.isNotEmpty() }?.let { messages ->
                 val uniqueRoles = messages.distinctBy { it.role }
                 // Role headers are added only when more than one distinct role appears, for
                 // example user and assistant text becomes "--USER\n..." and "--ASSISTANT\n...".
                 val hasMultipleRoles = uniqueRoles.size > 1
                 messages.mapNotNull { message ->
                    when (message.content.type) {
                        "text" -> when {
                            hasMultipleRoles -> "--${message.role.uppercase()}\n${message.content.text}"
                            else -> message.content.text
                        }
                        "image" -> {
                            try {
                                // The file name gets a running suffix, for example
                                // "mcp.git.commit_1" for the first image.
                                val imageFile = ImageUtil.createVirtualFileImageFromBytes(
                                    message.content.data,
                                    message.content.mimeType ?: "",
                                    "mcp.$serverName.${promptName}_${nextId.incrementAndGet()}",
                                )
                                if (imageFile != null) {
                                    val bestProject = ProjectUtils.getBestProject()
                                    // The reference is added later on the UI thread, so this
                                    // method returns before the attachment shows up.
                                    ApplicationManager.getApplication().invokeLater {
                                        AgentReferenceAdditionListener.onReferenceAddition(bestProject, imageFile)
                                    }
                                }
                            } catch (e: Exception) {
                                // Hands back the number taken for the failed image, so the next
                                // image reuses it.
                                nextId.decrementAndGet()
                                log.warn("Failed to process MCP image content", e)
                            }
                            // Images are attached, not inlined, so they add nothing to the joined
                            // text.
                            null
                        }
                        "audio" -> {
                            "[Audio content]"
                        }
                        "resource" -> {
                            val uri = message.content.resource?.uri?.substringAfterLast('/')
                            
                            if (uri == null) {
                                log.warn("Resource Uri is missing or invalid: ${message.content.resource?.uri}")
                                return@mapNotNull null // skip
                            }

                            // Create virtual file for the resource if we have text or blob data
                            val file = when {
                                message.content.resource?.text != null -> {
                                    // Text resources get ".txt" appended to the segment, so
                                    // "notes.md" becomes "notes.md.txt".
                                    LightVirtualFile("$uri.txt", message.content.resource!!.text!!)
                                }
                                message.content.resource?.blob != null -> {
                                    val blobContent = message.content.resource!!.blob!!
                                    val decodedContent = try {
                                        // Drops everything up to "base64," when that marker is
                                        // present, as in a data URI; otherwise the whole blob is
                                        // decoded.
                                        val base64Data = blobContent.substringAfter("base64,", blobContent).trim()
                                        // The decoded bytes are read as UTF-8 text.
                                        Base64.getDecoder().decode(base64Data).toString(Charsets.UTF_8)
                                    } catch (e: Exception) {
                                        log.warn("Failed to decode base64 blob content for resource: ${e.message}", e)
                                        // A decoding failure leaves this resource without a file,
                                        // and the other messages are still processed.
                                        null
                                    }

                                    decodedContent?.let {
                                        LightVirtualFile(uri, it)
                                    }
                                }
                                else -> null
                                }

                                if (file != null) {
                                val bestProject = ProjectUtils.getBestProject()
                                ApplicationManager.getApplication().invokeLater {
                                AgentReferenceAdditionListener.onReferenceAddition(bestProject, file)
                                }
                                }

                                // Resources, like images, add nothing to the returned text.
                                null

                            }
                        else -> {
                             // Unknown content types keep their text if there is any; otherwise a
                             // placeholder that names the type is used.
                             message.content.text ?: "[Unknown content type: ${message.content.type}]"
                        }
                    }
                }.joinToString("\n\n")
            } ?: "/mcp.$serverName.$promptName"
        } catch(error: Exception) {
            log.error(error)
            // Prefers the cause's message, since the error thrown by the blocking call may only
            // wrap the real failure.
            CopilotNotificationUtils.showError(
                project = ProjectUtils.getBestProject(),
                content = if(error.cause != null) "Failed to get MCP prompt: ${error.cause?.message}" else "Failed to get MCP prompt: ${error.message}",
                timeoutMs = TimeUnit.SECONDS.toMillis(30).toInt()
            )
            // Returns the slash-command form, so the caller still gets usable input text.
            return "/mcp.$serverName.$promptName"
        }
        
    }

    override fun completePrompt(
        serverName: String,
        promptName: String,
        argumentName: String,
        currentValue: String,
        alreadyResolved: Map<String, String>
    ): List<String> {
        val command = McpCompletePromptCommand(
            serverName = serverName,
            promptName = promptName,
            argumentName = argumentName,
            prefix = currentValue,
            alreadyResolved = alreadyResolved
        )
        return try {
            // A null result gives an empty list, and so does any error, so callers never see an
            // exception.
            copilotAgentConversationClient.completeMcpPrompt(command).blockingGet(20000)?.toList()    ?: emptyList()
        } catch (error: Exception) {
            log.error(error)
            emptyList()
        }
    }

    /**
     * Asks the agent for templates and keys them by id, so a later duplicate id overwrites an
     * earlier one. The listener gets the new map, even an empty one, but it is not called when the
     * request throws.
     */
    private fun fetchPromptTemplates(): ConcurrentMap<String, ConversationPromptTemplate> {
        return try {
            val isWorkspaceContextEnabled = FeatureFlagManager.isEditorPreviewEnabled
            val project = ProjectUtils.getBestProject()
            val workspaceFolder = AgentWorkspaceFolders.asWorkspaceFolder(project)?.uri?.uri
            // The workspace folder is sent only when the feature flag is on and the project
            // resolves to a folder URI; its name is left empty.
            val folders = if (isWorkspaceContextEnabled && workspaceFolder != null) listOf(WorkspaceFolder(uri = workspaceFolder, name = "")) else emptyList()
            (copilotAgentConversationClient.promptTemplates(ConversationTemplatesCommand(folders)).blockingGet(20000)
                ?.let { it.associateByTo(ConcurrentMap<String, ConversationPromptTemplate>()) { template -> template.id } }
                ?: ConcurrentMap<String, ConversationPromptTemplate>())
                .also { templates -> ChatPromptTemplateListener.onPromptTemplates(templates) }
        } catch(error: Exception) {
            log.warn(error)
            // On failure the caller gets an empty map, so the next getPromptTemplates call returns
            // only client-side templates.
            ConcurrentMap()
        }
    }

}
