package com.github.cyvotia.template

import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationPromptTemplate

/**
 * Templates in CLIENT_SIDE_TEMPLATES are handled by callbacks registered through
 * registerClientSideCallback; the other members deal with templates listed by the implementation,
 * including those from MCP servers.
 */
interface PromptTemplateService {
    companion object {

        /**
         * List of prompt templates executed client side
         */
        val CLIENT_SIDE_TEMPLATES = listOf(
            ConversationPromptTemplate(
                id = "clear",
                description = "Clear input and remove all context",
                shortDescription = "Clear All",
                scopes = listOf("chat-panel", "edits-panel")
            ),
            ConversationPromptTemplate(
                id = "clearFileContext",
                description = "Clear all file references from the conversation context",
                shortDescription = "Clear File Context",
                scopes = listOf("chat-panel", "edits-panel")
            ),
            ConversationPromptTemplate(
                id = "add_open_files",
                description = "Add all currently open files as context",
                shortDescription = "Add Open Files",
                scopes = listOf("chat-panel", "edits-panel")
            ),
        )

        // Client-side callback registry (maintains insertion order)
        private val clientSideCallbacks = mutableMapOf<String, () -> Unit>()

        const val PROMPT_TEMPLATE_TRIGGER = '/'
        /**
         * These ids must stay equal to the literal ids in CLIENT_SIDE_TEMPLATES, because
         * isClientSideTemplate matches on id, and renaming only one side stops the match.
         */
        const val CLEAR_TEMPLATE_ID = "clear"
        const val CLEAR_FILE_CONTEXT_TEMPLATE_ID = "clearFileContext"
        const val ADD_OPEN_FILES_TEMPLATE_ID = "add_open_files"

        /**
         * Returns the cached provider instance, so every call yields the same object, as the
         * top-level PromptTemplateService() function does.
         */
        fun init(): PromptTemplateService = PromptTemplateServiceProvider.get()

        /**
         * Checks if a template ID is a client-side template
         */
        fun isClientSideTemplate(templateId: String): Boolean {
            // Exact, case-sensitive comparison by a linear scan; an unknown or empty id returns
            // false.
            return CLIENT_SIDE_TEMPLATES.any { it.id == templateId }
        }

        /**
         * Registers a callback to be executed when the specified client-side template is selected
         * @param templateId The template ID to register the callback for
         * @param callback The function to execute when the template is selected
         */
        fun registerClientSideCallback(templateId: String, callback: () -> Unit) {
            // A second registration for the same id replaces the earlier callback. The id is not
            // checked against CLIENT_SIDE_TEMPLATES.
            clientSideCallbacks[templateId] = callback
        }
    }

    /**
     * Retrieves the prompt templates.
     * @param filter find templates containing given string
     * @param scopes filter the list of retrieved templates by scopes
     * @return list of templates
     */
    fun getPromptTemplates(filter: String = "", scopes: List<PromptTemplateScope> = emptyList()): List<ConversationPromptTemplate>

    /**
     * Retrieves MCP prompt templates from connected MCP servers.
     *
     * @param filter filter templates by name
     * @param scopes filter by scope
     * @return list of MCP prompt templates in ConversationPromptTemplate format
     */
    fun getMcpPromptTemplates(filter: String = "", scopes: List<PromptTemplateScope> = emptyList()): List<ConversationPromptTemplate>

    /**
     * Executes an MCP prompt and returns the result.
     *
     * @param serverName the server name of the MCP server
     * @param promptName the prompt name
     * @param arguments arguments to pass when executing the prompt
     * @return the result of the prompt execution
     */
    fun getMcpPrompt(serverName: String, promptName: String, arguments: Map<String, String> = emptyMap()): String

    /**
     * Requests argument auto-completion suggestions from the MCP server for a specific argument field.
     *
     * @param serverName the server name of the MCP server
     * @param promptName the prompt name
     * @param argumentName the name of the argument being completed
     * @param currentValue the current value typed so far
     * @param alreadyResolved already-resolved argument names and values
     * @return list of completion suggestion strings
     */
    fun completePrompt(
        serverName: String,
        promptName: String,
        argumentName: String,
        currentValue: String,
        alreadyResolved: Map<String, String>
    ): List<String>
}
